/* Stand-in for the repository's ClassObject: the bean of a registered class (its id is the class
 * id). */
package oracle.ifs.beans;

import oracle.ifs.common.IfsException;
import oracle.ifs.server.S_ClassObject;
import oracle.ifs.server.S_LibraryObjectData;

public class ClassObject extends LibraryObject
{
  protected ClassObject(LibrarySession session, Long id, Long classId, S_LibraryObjectData data)
  {
    super(session, id, classId, data);
  }

  public String getName() throws IfsException { return S_ClassObject.byId(getId()).name; }
}
