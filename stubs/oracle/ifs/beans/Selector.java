/* Stand-in for the repository's Selector: the objects of a class (and its subclasses), sorted. */
package oracle.ifs.beans;

import oracle.ifs.common.IfsException;
import oracle.ifs.common.SortSpecification;

public class Selector
{
  private final LibrarySession m_Session;
  private String m_Classname;
  private SortSpecification m_Sort;

  public Selector(LibrarySession session) { m_Session = session; }

  public void setSearchClassname(String name) { m_Classname = name; }

  public void setSortSpecification(SortSpecification sort) { m_Sort = sort; }

  public LibraryObject[] getItems() throws IfsException
  {
    Long[] ids = m_Session.getServerSession().getIdsOfClass(m_Classname);
    LibraryObject[] items = new LibraryObject[ids.length];
    for (int i = 0; i < ids.length; i++) items[i] = m_Session.getLibraryObject(ids[i]);
    // This stub sorts by the first key only, as text (10 before 9); the repository sorts by every
    // key, each by its attribute's type.
    if (m_Sort != null && m_Sort.size() > 0)
    {
      final String attribute = m_Sort.getAttribute(0);
      final boolean ascending = m_Sort.isAscending(0);
      final String[] keys = new String[items.length];
      for (int i = 0; i < items.length; i++) keys[i] = String.valueOf(items[i].getAttribute(attribute));
      Integer[] order = new Integer[items.length];
      for (int i = 0; i < order.length; i++) order[i] = Integer.valueOf(i);
      java.util.Arrays.sort(order, (a, b) -> ascending ? keys[a].compareTo(keys[b]) : keys[b].compareTo(keys[a]));
      LibraryObject[] sorted = new LibraryObject[items.length];
      for (int i = 0; i < order.length; i++) sorted[i] = items[order[i]];
      items = sorted;
    }
    return items;
  }
}
