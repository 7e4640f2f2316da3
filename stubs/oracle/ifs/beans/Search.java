/* Stand-in for the repository's Search: runs a search specification's SQL in the session's database and returns the objects found. */
package oracle.ifs.beans;

import java.util.Vector;

import oracle.ifs.common.IfsException;
import oracle.ifs.search.AttributeSearchSpecification;

public class Search
{
  private final LibrarySession m_Session;
  private final AttributeSearchSpecification m_Specification;
  private Vector m_Ids;

  public Search(LibrarySession session, AttributeSearchSpecification specification)
  {
    m_Session = session;
    m_Specification = specification;
  }

  /** Runs the search. */
  public void open() throws IfsException
  {
    Vector params = new Vector();
    String sql = m_Specification.toSql(params);
    m_Ids = m_Session.getServerSession().query(sql, params.toArray());
  }

  /** The objects found, in the order of the search. */
  public SearchResultObject[] getItems() throws IfsException
  {
    SearchResultObject[] items = new SearchResultObject[m_Ids.size()];
    for (int i = 0; i < items.length; i++) items[i] = new SearchResultObject(m_Session.getLibraryObject((Long) m_Ids.elementAt(i)));
    return items;
  }

  public void close() throws IfsException { m_Ids = null; }
}
