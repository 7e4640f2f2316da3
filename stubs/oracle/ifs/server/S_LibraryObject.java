/* Stand-in for the repository's S_LibraryObject: the server side of a stored object, with the
 * hooks the repository runs around insert, update and copy. */
package oracle.ifs.server;

import java.util.Date;

import oracle.ifs.common.AttributeValue;
import oracle.ifs.common.IfsException;

public class S_LibraryObject
{
  protected S_LibrarySession m_Session;
  protected S_LibraryObjectData m_Data;

  public S_LibraryObject(S_LibrarySession session, S_LibraryObjectData data)
  {
    m_Session = session;
    m_Data = data;
  }

  public S_LibraryObject(S_LibrarySession session, Long classId)
  {
    m_Session = session;
    m_Data = new S_LibraryObjectData();
    m_Data.classId = classId;
  }

  public Long getId() { return m_Data.id; }

  public Long getClassId() { return m_Data.classId; }

  public String getName() { return m_Data.name; }

  public S_LibraryObjectData getData() { return m_Data; }

  /** The attribute's value; a value holding null when it was never set. */
  public AttributeValue getAttribute(String name) throws IfsException
  {
    return getAttributeByUpperCaseName(name.toUpperCase());
  }

  public AttributeValue getAttributeByUpperCaseName(String name) throws IfsException
  {
    AttributeValue av = (AttributeValue) m_Data.attributes.get(name);
    if (av == null && name.equals("CREATEDATE")) av = AttributeValue.newAttributeValue(m_Data.created);
    if (av == null) av = AttributeValue.newAttributeValue((String) null);
    return av;
  }

  public void setAttribute(String name, AttributeValue value) throws IfsException
  {
    S_LibraryObjectDefinition def = new S_LibraryObjectDefinition();
    def.setAttribute(name, value);
    m_Session.updateObject(getId(), def);
    m_Data = m_Session.loadData(getId());
  }

  public Date getCreateDate() { return m_Data.created; }

  /**
   * Trace text is dropped in this stub, unlike the library, which records it.
   */
  public void trace(int level, int category, String text) { }

  /**
   * Always false in this stub, whatever the object or its class, unlike the library.
   */
  public boolean isVersionable() throws IfsException { return false; }

  protected void extendedPreInsert(OperationState os, S_LibraryObjectDefinition def) throws IfsException { }

  protected void extendedPostInsert(OperationState os, S_LibraryObjectDefinition def) throws IfsException { }

  protected void extendedPreUpdate(OperationState os, S_LibraryObjectDefinition def) throws IfsException { }

  protected void extendedPostUpdate(OperationState os, S_LibraryObjectDefinition def) throws IfsException { }

  protected void extendedPreCopy(OperationState os, S_LibraryObjectDefinition def) throws IfsException { }
}
