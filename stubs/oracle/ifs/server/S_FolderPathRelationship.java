/* Stand-in for the repository's S_FolderPathRelationship: files the right object in the left
 * folder. */
package oracle.ifs.server;

public class S_FolderPathRelationship extends S_Relationship
{
  public S_FolderPathRelationship(S_LibrarySession session, S_LibraryObjectData data) { super(session, data); }

  public S_FolderPathRelationship(S_LibrarySession session, Long classId) { super(session, classId); }
}
