/* Stand-in for the repository's Property: one named value of a property bundle. */
package oracle.ifs.beans;

import oracle.ifs.common.AttributeValue;

public class Property
{
  private final AttributeValue m_Value;

  Property(AttributeValue value) { m_Value = value; }

  public AttributeValue getValue() { return m_Value; }
}
