/* Stand-in for the repository's S_ClassObject: one class of the class registry (its id, name,
 * superclass, bean and server classes and attribute definitions). The registry is read from the
 * repository's CLASSES and ATTRDEF tables when the service starts. */
package oracle.ifs.server;

import java.lang.reflect.Constructor;
import java.util.Hashtable;

import oracle.ifs.common.AttributeValue;
import oracle.ifs.common.IfsException;

public class S_ClassObject
{
  private static final Hashtable s_ByName = new Hashtable();
  private static final Hashtable s_ById = new Hashtable();

  public final Long id;
  public final String name;
  public final String superName;
  private final String m_Bean;
  private final String m_Server;
  private final Hashtable m_Attributes = new Hashtable();

  public S_ClassObject(Long id, String name, String superName, String bean, String server)
  {
    this.id = id;
    this.name = name;
    this.superName = superName;
    m_Bean = bean;
    m_Server = server;
    s_ByName.put(name, this);
    s_ById.put(id, this);
  }

  public static S_ClassObject byName(String name) throws IfsException
  {
    S_ClassObject co = (name == null) ? null : (S_ClassObject) s_ByName.get(name.toUpperCase());
    if (co == null) throw new IfsException(10202, new Object[] { name });
    return co;
  }

  public static S_ClassObject byId(Long id) throws IfsException
  {
    S_ClassObject co = (S_ClassObject) s_ById.get(id);
    if (co == null) throw new IfsException(10202, new Object[] { id });
    return co;
  }

  public static java.util.Collection all() { return s_ByName.values(); }

  public S_ClassObject getSuperclass() throws IfsException
  {
    return (superName == null) ? null : byName(superName);
  }

  /** True when this class is the named class or one of its subclasses. */
  public boolean isSubclassOf(String className) throws IfsException
  {
    for (S_ClassObject co = this; co != null; co = co.getSuperclass())
    {
      if (co.name.equalsIgnoreCase(className)) return true;
    }
    return false;
  }

  public String getBeanClassname() throws IfsException
  {
    return (m_Bean != null) ? m_Bean : getSuperclass().getBeanClassname();
  }

  public String getServerClassname() throws IfsException
  {
    return (m_Server != null) ? m_Server : getSuperclass().getServerClassname();
  }

  public void addAttribute(String name, String type, Integer dataLength)
  {
    S_LibraryObjectData data = new S_LibraryObjectData();
    data.name = name;
    data.attributes.put("DATATYPE", AttributeValue.newAttributeValue(type));
    if (dataLength != null) data.attributes.put("DATALENGTH", AttributeValue.newAttributeValue(dataLength.intValue()));
    m_Attributes.put(name, new S_Attribute(null, data));
  }

  /** The definition of the attribute in this class or a superclass. */
  public S_Attribute getEffectiveClassAttributes(String name) throws IfsException
  {
    for (S_ClassObject co = this; co != null; co = co.getSuperclass())
    {
      S_Attribute attr = (S_Attribute) co.m_Attributes.get(name);
      if (attr != null) return attr;
    }
    throw new IfsException(10203, new Object[] { name });
  }

  /** Makes the server object of an existing object, or of a new one when data is null. */
  S_LibraryObject newServerObject(S_LibrarySession session, S_LibraryObjectData data) throws IfsException
  {
    try
    {
      Class c = Class.forName(getServerClassname());
      Constructor k = (data == null)
          ? c.getDeclaredConstructor(S_LibrarySession.class, Long.class)
          : c.getDeclaredConstructor(S_LibrarySession.class, S_LibraryObjectData.class);
      k.setAccessible(true);
      return (S_LibraryObject) ((data == null) ? k.newInstance(session, id) : k.newInstance(session, data));
    }
    catch (java.lang.reflect.InvocationTargetException e)
    {
      if (e.getCause() instanceof IfsException) throw (IfsException) e.getCause();
      throw new IfsException(0, (Exception) e.getCause());
    }
    catch (Exception e)
    {
      throw new IfsException(0, e);
    }
  }
}
