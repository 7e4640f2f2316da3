/* Stand-in for the repository's PrimaryUserProfile. */
package oracle.ifs.beans;

import oracle.ifs.common.IfsException;
import oracle.ifs.server.S_LibraryObjectData;

public class PrimaryUserProfile extends LibraryObject
{
  protected PrimaryUserProfile(LibrarySession session, Long id, Long classId, S_LibraryObjectData data)
  {
    super(session, id, classId, data);
  }

  public Folder getHomeFolder() throws IfsException { return (Folder) getAttribute("HOMEFOLDER").getPublicObject(m_Session); }

  public ContentQuota getContentQuota() throws IfsException
  {
    return (ContentQuota) getAttribute("CONTENTQUOTA").getDirectoryObject(m_Session);
  }
}
