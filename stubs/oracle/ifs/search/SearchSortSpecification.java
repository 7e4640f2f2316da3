/* Stand-in for the repository's SearchSortSpecification: the order of a search's results (attribute CREATEDATE, ascending or not). */
package oracle.ifs.search;

import java.util.Vector;

import oracle.ifs.common.IfsException;

public class SearchSortSpecification
{
  private final Vector m_Attributes = new Vector();
  private final Vector m_Ascending = new Vector();

  public SearchSortSpecification() { }

  public void add(String attribute, boolean ascending)
  {
    m_Attributes.addElement(attribute);
    m_Ascending.addElement(Boolean.valueOf(ascending));
  }

  String toSql(String alias) throws IfsException
  {
    String sql = "";
    for (int i = 0; i < m_Attributes.size(); i++)
    {
      // Only CREATEDATE sorts in this stub; other attributes give error 19001, unlike the library.
      if (!"CREATEDATE".equalsIgnoreCase((String) m_Attributes.elementAt(i)))
        throw new IfsException(19001, new Object[] { m_Attributes.elementAt(i) });
      sql += alias + ".CREATED" + (((Boolean) m_Ascending.elementAt(i)).booleanValue() ? " ASC, " : " DESC, ");
    }
    return sql;
  }
}
