/* Stand-in for the repository's PropertyBundle. */
package oracle.ifs.beans;

import oracle.ifs.common.IfsException;
import oracle.ifs.server.S_LibraryObjectData;

public class PropertyBundle extends PublicObject
{
  protected PropertyBundle(LibrarySession session, Long id, Long classId, S_LibraryObjectData data)
  {
    super(session, id, classId, data);
  }

  public Property[] getProperties() throws IfsException
  {
    java.util.Hashtable attributes = getServerObject().getData().attributes;
    Property[] result = new Property[attributes.size()];
    int i = 0;
    for (java.util.Enumeration e = attributes.keys(); e.hasMoreElements(); i++)
    {
      String name = (String) e.nextElement();
      oracle.ifs.common.AttributeValue value = (oracle.ifs.common.AttributeValue) attributes.get(name);
      value.setName(name);
      result[i] = new Property(value);
    }
    return result;
  }
}
