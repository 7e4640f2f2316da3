/* Stand-in for the repository's TieContentObject. */
package oracle.ifs.beans;

import oracle.ifs.common.IfsException;
import oracle.ifs.server.S_LibraryObjectData;

public class TieContentObject extends ContentObject
{
  protected TieContentObject(LibrarySession session, Long id, Long classId, S_LibraryObjectData data)
  {
    super(session, id, classId, data);
  }
}
