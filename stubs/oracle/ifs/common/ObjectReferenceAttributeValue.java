/* Stand-in for the repository's ObjectReferenceAttributeValue: a named attribute that carries a
 * serializable Java object. */
package oracle.ifs.common;

import java.io.Serializable;

public class ObjectReferenceAttributeValue extends AttributeValue
{
  public ObjectReferenceAttributeValue(String name, Serializable value)
  {
    super(value);
    setName(name);
  }

  public Object getValue() { return getObject(); }
}
