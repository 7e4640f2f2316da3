/* Stand-in for the repository's FolderPathResolver: finds objects by absolute path or by path
 * relative to a current folder. */
package oracle.ifs.beans;

import oracle.ifs.common.IfsException;

public class FolderPathResolver
{
  private final LibrarySession m_Session;
  private Folder m_Current;

  public FolderPathResolver(LibrarySession session) throws IfsException
  {
    m_Session = session;
    setRootFolder();
  }

  public void setRootFolder() throws IfsException { m_Current = m_Session.getRootFolder(); }

  public void setCurrentDirectory(Folder folder) { m_Current = folder; }

  /** The object at the path; error 10201 (in 30619) when there is none. */
  public PublicObject findPublicObjectByPath(String path) throws IfsException
  {
    return (path.startsWith("/") ? m_Session.getRootFolder() : m_Current).findPublicObjectByPath(path);
  }
}
