/* Stand-in for the repository's TieExtendedUserProfile. */
package oracle.ifs.beans;

import oracle.ifs.common.IfsException;
import oracle.ifs.server.S_LibraryObjectData;

public class TieExtendedUserProfile extends LibraryObject
{
  protected TieExtendedUserProfile(LibrarySession session, Long id, Long classId, S_LibraryObjectData data)
  {
    super(session, id, classId, data);
  }
}
