/* Stand-in for the repository's S_FolderSelector: the selector base of a product's class. */
package oracle.ifs.server;

public class S_FolderSelector
{
  protected final S_LibrarySession m_Session;

  public S_FolderSelector(S_LibrarySession session) { m_Session = session; }

  public S_FolderSelector(S_LibrarySession session, Long classId) { m_Session = session; }
}
