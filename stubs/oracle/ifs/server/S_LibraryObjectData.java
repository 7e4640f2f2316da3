/* Stand-in for the repository's S_LibraryObjectData: one stored object's row and attributes. */
package oracle.ifs.server;

import java.util.Date;
import java.util.Hashtable;

public class S_LibraryObjectData
{
  public Long id;
  public Long classId;
  public String name;
  public Long owner;
  public Date created;
  public Date modified;
  public boolean deleted;
  public int flags;
  public Hashtable attributes = new Hashtable();
}
