/* Stand-in for the repository's SortSpecification: attributes to sort by, each ascending or not. */
package oracle.ifs.common;

import java.util.Vector;

public class SortSpecification
{
  private final Vector m_Attributes = new Vector();
  private final Vector m_Ascending = new Vector();

  public SortSpecification() { }

  public SortSpecification(String[] attributes, boolean[] ascending)
  {
    for (int i = 0; i < attributes.length; i++) addSortQualifier(attributes[i], ascending[i]);
  }

  public void addSortQualifier(String attribute, boolean ascending)
  {
    m_Attributes.addElement(attribute);
    m_Ascending.addElement(Boolean.valueOf(ascending));
  }

  public int size() { return m_Attributes.size(); }
  public String getAttribute(int i) { return (String) m_Attributes.elementAt(i); }
  public boolean isAscending(int i) { return ((Boolean) m_Ascending.elementAt(i)).booleanValue(); }
}
