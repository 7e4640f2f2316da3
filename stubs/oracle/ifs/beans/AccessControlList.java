/* Stand-in for the repository's AccessControlList. */
package oracle.ifs.beans;

import oracle.ifs.common.IfsException;
import oracle.ifs.server.S_LibraryObjectData;

public class AccessControlList extends LibraryObject
{
  protected AccessControlList(LibrarySession session, Long id, Long classId, S_LibraryObjectData data)
  {
    super(session, id, classId, data);
  }
}
