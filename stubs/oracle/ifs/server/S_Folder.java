/* Stand-in for the repository's S_Folder. */
package oracle.ifs.server;

import oracle.ifs.common.IfsException;

public class S_Folder extends S_PublicObject
{
  public S_Folder(S_LibrarySession session, S_LibraryObjectData data) { super(session, data); }

  public S_Folder(S_LibrarySession session, Long classId) { super(session, classId); }

  /** The object at the path below this folder; error 30619 (with 10201) when there is none. */
  public S_LibraryObject findPublicObjectByPath(String path) throws IfsException
  {
    return m_Session.getObject(m_Session.findByPath(getId(), path));
  }
}
