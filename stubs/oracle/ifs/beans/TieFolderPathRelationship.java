/* Stand-in for the repository's TieFolderPathRelationship. */
package oracle.ifs.beans;

import oracle.ifs.common.IfsException;
import oracle.ifs.server.S_LibraryObjectData;

public class TieFolderPathRelationship extends Relationship
{
  protected TieFolderPathRelationship(LibrarySession session, Long id, Long classId, S_LibraryObjectData data)
  {
    super(session, id, classId, data);
  }
}
