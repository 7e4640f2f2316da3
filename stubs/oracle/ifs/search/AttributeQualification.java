/* Stand-in for the repository's AttributeQualification: a condition on one attribute of the searched objects (operator 0: equal to the value). */
package oracle.ifs.search;

import java.util.Vector;

import oracle.ifs.common.AttributeValue;
import oracle.ifs.common.IfsException;

public class AttributeQualification
{
  private String m_Classname;
  private String m_Attribute;
  private int m_Operator;
  private String m_Value;

  public AttributeQualification() { }

  /** The attribute of the search class. */
  public void setAttribute(String attribute) { m_Attribute = attribute; }

  /** The attribute of the search class of that name or alias. */
  public void setAttribute(String classname, String attribute)
  {
    m_Classname = classname;
    m_Attribute = attribute;
  }

  public void setOperatorType(int operator) { m_Operator = operator; }

  public void setValue(String value) { m_Value = value; }

  /** The value as its text form, as the repository keeps it beside the value. */
  public void setValue(AttributeValue value) { m_Value = (value == null) ? null : value.toString(); }

  String toSql(String alias, Vector params) throws IfsException
  {
    if (m_Operator != 0) throw new IfsException(19001, new Object[] { "operator " + m_Operator });
    params.addElement(m_Attribute.toUpperCase());
    params.addElement(m_Value);
    return ((m_Classname == null) ? alias : m_Classname) + ".ID IN (SELECT A.ID FROM ATTR A WHERE A.NAME = ? AND A.SVAL = ?)";
  }
}
