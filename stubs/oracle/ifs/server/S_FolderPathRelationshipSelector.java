/* Stand-in for the repository's S_FolderPathRelationshipSelector: the selector base of a product's class. */
package oracle.ifs.server;

public class S_FolderPathRelationshipSelector
{
  protected final S_LibrarySession m_Session;

  public S_FolderPathRelationshipSelector(S_LibrarySession session) { m_Session = session; }

  public S_FolderPathRelationshipSelector(S_LibrarySession session, Long classId) { m_Session = session; }
}
