/* Stand-in for the repository's Policy. */
package oracle.ifs.beans;

import oracle.ifs.common.IfsException;
import oracle.ifs.server.S_LibraryObjectData;

public class Policy extends LibraryObject
{
  protected Policy(LibrarySession session, Long id, Long classId, S_LibraryObjectData data)
  {
    super(session, id, classId, data);
  }

  public String getOperation() throws IfsException { return getAttribute("OPERATION").getString(m_Session); }
}
