/* Stand-in for the repository's S_LibraryObjectDefinition: the server side of a definition, with
 * the attributes, reference attributes and system options of the object to create or update. */
package oracle.ifs.server;

import java.util.Date;
import java.util.Hashtable;

import oracle.ifs.common.AttributeValue;
import oracle.ifs.common.ObjectReferenceAttributeValue;

public class S_LibraryObjectDefinition
{
  public String classname;
  public String name;
  public Date createDate;
  public Long addToFolderId;
  public byte[] content;
  private final Hashtable m_Attributes = new Hashtable();
  private final Hashtable m_Options = new Hashtable();

  public Hashtable getAttributes() { return m_Attributes; }

  public AttributeValue getAttribute(String name) { return (AttributeValue) m_Attributes.get(name.toUpperCase()); }

  public void setAttribute(String name, AttributeValue value)
  {
    if (value == null) m_Attributes.remove(name.toUpperCase());
    else m_Attributes.put(name.toUpperCase(), value);
  }

  public void setUserSetAttribute(String name, AttributeValue value) { setAttribute(name, value); }

  public Object getReferenceAttribute(String name) { return getAttribute(name); }

  public void setReferenceAttribute(ObjectReferenceAttributeValue value) { setAttribute(value.getName(), value); }

  public Object getSystemOption(String name) { return m_Options.get(name); }

  public void setSystemOption(String name, Object value) { m_Options.put(name, value); }
}
