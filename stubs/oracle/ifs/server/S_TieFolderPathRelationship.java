/* Stand-in for the repository's S_TieFolderPathRelationship: the base of a folder relationship
 * class written by a product. */
package oracle.ifs.server;

public class S_TieFolderPathRelationship extends S_FolderPathRelationship
{
  public S_TieFolderPathRelationship(S_LibrarySession session, S_LibraryObjectData data) { super(session, data); }

  public S_TieFolderPathRelationship(S_LibrarySession session, Long classId) { super(session, classId); }
}
