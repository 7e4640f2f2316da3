/* Stand-in for the repository's AttributeValue: a named, typed value. A reference to a repository
 * object is held as its id and resolved through the session that reads it. */
package oracle.ifs.common;

import java.io.Serializable;
import java.net.InetAddress;
import java.util.Date;

import oracle.ifs.beans.LibraryObject;
import oracle.ifs.beans.LibrarySession;
import oracle.ifs.server.S_LibrarySession;

public class AttributeValue implements Serializable
{
  /** The id of a referenced repository object. */
  public static class Reference implements Serializable
  {
    public final Long id;
    public Reference(Long id) { this.id = id; }
    public String toString() { return String.valueOf(id); }
  }

  private String m_Name;
  private Object m_Value;

  protected AttributeValue(Object value) { m_Value = value; }

  public static AttributeValue newAttributeValue(boolean v) { return new AttributeValue(Boolean.valueOf(v)); }
  public static AttributeValue newAttributeValue(int v) { return new AttributeValue(Integer.valueOf(v)); }
  public static AttributeValue newAttributeValue(long v) { return new AttributeValue(Long.valueOf(v)); }
  public static AttributeValue newAttributeValue(String v) { return new AttributeValue(v); }
  public static AttributeValue newAttributeValue(String[] v) { return new AttributeValue(v); }
  public static AttributeValue newAttributeValue(Date v) { return new AttributeValue(v); }
  public static AttributeValue newAttributeValue(InetAddress v) { return new AttributeValue(v); }
  public static AttributeValue newAttributeValue(LibraryObject v)
  {
    return new AttributeValue((v == null) ? null : new Reference(v.getId()));
  }

  public String getName() { return m_Name; }
  public void setName(String name) { m_Name = name; }

  /** The value as stored: Boolean, Integer, Long, String, String[], Date, InetAddress or Reference. */
  public Object getObject() { return m_Value; }

  public boolean isNullValue() { return m_Value == null; }

  public boolean getBoolean(LibrarySession s) { return (m_Value != null) && ((Boolean) m_Value).booleanValue(); }

  public Date getDate(LibrarySession s) { return (Date) m_Value; }

  public long getLong(LibrarySession s) { return number().longValue(); }
  public Long getLongObject(S_LibrarySession s) { return (m_Value == null) ? null : Long.valueOf(number().longValue()); }
  public long getInteger(LibrarySession s) { return number().intValue(); }
  public Integer getIntegerObject(S_LibrarySession s) { return (m_Value == null) ? null : Integer.valueOf(number().intValue()); }

  private Number number()
  {
    return (m_Value instanceof Reference) ? ((Reference) m_Value).id : (m_Value == null) ? Long.valueOf(0) : (Number) m_Value;
  }

  public String getString(LibrarySession s) { return string(); }
  public String getString(S_LibrarySession s) { return string(); }

  private String string()
  {
    if (m_Value == null || m_Value instanceof String) return (String) m_Value;
    if (m_Value instanceof String[]) return String.join(",", (String[]) m_Value);
    return m_Value.toString();
  }

  public String[] getStringArray(LibrarySession s) { return stringArray(); }
  public String[] getStringArray(S_LibrarySession s) { return stringArray(); }

  private String[] stringArray()
  {
    return (m_Value instanceof String) ? new String[] { (String) m_Value } : (String[]) m_Value;
  }

  public Long getReferencedId() { return (m_Value instanceof Reference) ? ((Reference) m_Value).id : null; }

  public PublicObjectInterface getPublicObject(LibrarySession s) throws IfsException
  {
    return (PublicObjectInterface) getDirectoryObject(s);
  }

  public Object getDirectoryObject(LibrarySession s) throws IfsException
  {
    Long id = getReferencedId();
    return (id == null) ? null : s.getLibraryObject(id);
  }

  public Object getPublicObject(S_LibrarySession s) throws IfsException
  {
    Long id = getReferencedId();
    return (id == null) ? null : s.getObject(id);
  }

  public String toString() { return string(); }
}
