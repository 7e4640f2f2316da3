/* Stand-in for the repository's S_Media: where content is kept. */
package oracle.ifs.server;

public class S_Media
{
  protected final S_LibrarySession m_Session;
  public S_Media(S_LibrarySession session) { m_Session = session; }
}
