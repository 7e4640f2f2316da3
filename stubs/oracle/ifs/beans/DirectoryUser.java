/* Stand-in for the repository's DirectoryUser. */
package oracle.ifs.beans;

import oracle.ifs.common.IfsException;
import oracle.ifs.server.S_LibraryObjectData;

public class DirectoryUser extends LibraryObject
{
  protected DirectoryUser(LibrarySession session, Long id, Long classId, S_LibraryObjectData data)
  {
    super(session, id, classId, data);
  }

  public PrimaryUserProfile getPrimaryUserProfile() throws IfsException
  {
    return (PrimaryUserProfile) getAttribute("PRIMARYUSERPROFILE").getDirectoryObject(m_Session);
  }
}
