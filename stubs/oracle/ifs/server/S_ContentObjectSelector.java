/* Stand-in for the repository's S_ContentObjectSelector: the selector base of a product's class. */
package oracle.ifs.server;

public class S_ContentObjectSelector
{
  protected final S_LibrarySession m_Session;

  public S_ContentObjectSelector(S_LibrarySession session) { m_Session = session; }

  public S_ContentObjectSelector(S_LibrarySession session, Long classId) { m_Session = session; }
}
