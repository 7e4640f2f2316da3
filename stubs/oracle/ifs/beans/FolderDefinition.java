/* Stand-in for the repository's FolderDefinition. */
package oracle.ifs.beans;

import oracle.ifs.common.IfsException;
import oracle.ifs.server.S_LibraryObjectDefinition;

public class FolderDefinition extends PublicObjectDefinition
{
  private Folder m_AddTo;

  public FolderDefinition() throws IfsException { setClassname("FOLDER"); }

  public FolderDefinition(LibrarySession session) throws IfsException
  {
    this();
    m_Session = session;
  }

  /** The folder the new folder is filed in. */
  public void setAddToFolderOption(Folder folder) { m_AddTo = folder; }

  S_LibraryObjectDefinition toServerDefinition() throws IfsException
  {
    S_LibraryObjectDefinition def = super.toServerDefinition();
    if (m_AddTo != null) def.addToFolderId = m_AddTo.getId();
    return def;
  }
}
