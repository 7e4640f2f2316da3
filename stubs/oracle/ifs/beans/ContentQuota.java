/* Stand-in for the repository's ContentQuota. */
package oracle.ifs.beans;

import oracle.ifs.common.IfsException;
import oracle.ifs.server.S_LibraryObjectData;

public class ContentQuota extends LibraryObject
{
  protected ContentQuota(LibrarySession session, Long id, Long classId, S_LibraryObjectData data)
  {
    super(session, id, classId, data);
  }

  public boolean isEnabled() throws IfsException { return getAttribute("ENABLED").getBoolean(m_Session); }

  public int getAllocatedStorage() throws IfsException { return (int) getAttribute("ALLOCATEDSTORAGE").getLong(m_Session); }

  /** The bytes of content owned by the quota's user. */
  public int getConsumedStorage() throws IfsException
  {
    Long user = getAttribute("DIRECTORYUSER").getReferencedId();
    java.util.Vector sum = m_Session.getServerSession().query(
        "SELECT COALESCE(SUM(OCTET_LENGTH(C.DATA)), 0) FROM CONTENT C JOIN OBJ O ON O.ID = C.ID WHERE O.OWNER = ?",
        new Object[] { user });
    return ((Number) sum.elementAt(0)).intValue();
  }
}
