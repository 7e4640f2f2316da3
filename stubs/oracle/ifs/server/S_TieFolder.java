/* Stand-in for the repository's S_TieFolder: the base of a folder class written by a product. */
package oracle.ifs.server;

public class S_TieFolder extends S_Folder
{
  public S_TieFolder(S_LibrarySession session, S_LibraryObjectData data) { super(session, data); }

  public S_TieFolder(S_LibrarySession session, Long classId) { super(session, classId); }
}
