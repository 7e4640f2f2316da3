/* Stand-in for the repository's LibraryObject: the bean of a stored object. Every call reads the
 * stored state through the session's server side, so what another program stored is seen. */
package oracle.ifs.beans;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.Hashtable;

import oracle.ifs.common.AttributeValue;
import oracle.ifs.common.IfsException;
import oracle.ifs.server.S_LibraryObject;
import oracle.ifs.server.S_LibraryObjectDefinition;
import oracle.ifs.server.renderers.Renderer;

public class LibraryObject
{
  protected LibrarySession m_Session;
  protected long m_Id;
  protected Long m_ClassId;

  protected LibraryObject(LibrarySession session, Long id, Long classId, oracle.ifs.server.S_LibraryObjectData data)
  {
    m_Session = session;
    m_Id = id.longValue();
    m_ClassId = classId;
  }

  protected S_LibraryObject getServerObject() throws IfsException
  {
    return m_Session.getServerSession().getObject(getId());
  }

  public Long getId() { return Long.valueOf(m_Id); }

  public long getClassId() { return m_ClassId.longValue(); }

  public String getName() throws IfsException { return getServerObject().getName(); }

  public void setName(String name) throws IfsException
  {
    S_LibraryObjectDefinition def = new S_LibraryObjectDefinition();
    def.name = name;
    m_Session.getServerSession().updateObject(getId(), def);
  }

  public Date getCreateDate() throws IfsException { return getServerObject().getCreateDate(); }

  public AttributeValue getAttribute(String name) throws IfsException { return getServerObject().getAttribute(name); }

  public AttributeValue getAttributeByUpperCaseName(String name) throws IfsException
  {
    return getServerObject().getAttributeByUpperCaseName(name);
  }

  public void setAttribute(String name, AttributeValue value) throws IfsException
  {
    getServerObject().setAttribute(name, value);
  }

  public void update(LibraryObjectDefinition def) throws IfsException
  {
    m_Session.getServerSession().updateObject(getId(), def.toServerDefinition());
  }

  /** Removes the object for good. */
  public void free() throws IfsException { m_Session.getServerSession().freeObject(getId()); }

  /** Renders the object through the renderer of the named policy; option changes reach the caller. */
  public InputStream renderAsStream(String operation, String policyName, Hashtable options) throws IfsException
  {
    Policy policy = (Policy) m_Session.getPolicyCollection().getItems(policyName);
    String implementation = policy.getAttribute("IMPLEMENTATIONNAME").getString(m_Session);
    try
    {
      Renderer renderer = (Renderer) Class.forName(implementation)
          .getConstructor(oracle.ifs.server.S_LibrarySession.class).newInstance(m_Session.getServerSession());
      return renderer.renderAsStream(getServerObject(), options);
    }
    catch (java.lang.reflect.InvocationTargetException e)
    {
      if (e.getCause() instanceof IfsException) throw (IfsException) e.getCause();
      throw new IfsException(12400, (Exception) e.getCause());
    }
    catch (ReflectiveOperationException e)
    {
      throw new IfsException(12400, e);
    }
  }

  /** Calls the server object's method of that name with one argument. */
  public Object invokeServerMethod(String name, Object argument) throws IfsException
  {
    try
    {
      Method m = getServerObject().getClass().getMethod(name, java.io.Serializable.class);
      return m.invoke(getServerObject(), argument);
    }
    catch (Exception e)
    {
      throw new IfsException(0, e);
    }
  }

  /** The object's name, as the programs print it. */
  public String toString()
  {
    try
    {
      return getName();
    }
    catch (IfsException e)
    {
      return super.toString();
    }
  }

  public boolean equals(Object o) { return (o instanceof LibraryObject) && ((LibraryObject) o).m_Id == m_Id; }

  public int hashCode() { return (int) m_Id; }
}
