/* Stand-in for the repository's Folder: holds items, in the order they were filed or sorted. */
package oracle.ifs.beans;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

import oracle.ifs.common.IfsException;
import oracle.ifs.common.SortSpecification;
import oracle.ifs.server.S_LibraryObjectData;

public class Folder extends PublicObject
{
  private SortSpecification m_Sort;
  private PublicObject[] m_Open;
  private int m_Next;

  protected Folder(LibrarySession session, Long id, Long classId, S_LibraryObjectData data)
  {
    super(session, id, classId, data);
  }

  public void addItem(PublicObject item) throws IfsException
  {
    m_Session.getServerSession().addRelationship("FOLDERPATHRELATIONSHIP", getId(), item.getId(), null);
  }

  /** Files the item through a relationship made from the definition (a folder relationship class). */
  public Relationship addItem(PublicObject item, FolderRelationshipDefinition def) throws IfsException
  {
    return (Relationship) m_Session.getLibraryObject(m_Session.getServerSession()
        .addRelationship("FOLDERPATHRELATIONSHIP", getId(), item.getId(), def.toServerDefinition()));
  }

  public void setSortSpecification(SortSpecification sort) { m_Sort = sort; }

  public PublicObject[] getItems() throws IfsException
  {
    Long[] ids = m_Session.getServerSession().getItemIds(getId());
    final PublicObject[] items = new PublicObject[ids.length];
    final Object[][] keys = new Object[ids.length][];
    for (int i = 0; i < ids.length; i++)
    {
      items[i] = (PublicObject) m_Session.getLibraryObject(ids[i]);
      keys[i] = new Object[(m_Sort == null) ? 0 : m_Sort.size()];
      for (int k = 0; k < keys[i].length; k++) keys[i][k] = items[i].getAttribute(m_Sort.getAttribute(k)).getObject();
    }
    if (m_Sort == null) return items;
    Integer[] order = new Integer[items.length];
    for (int i = 0; i < order.length; i++) order[i] = Integer.valueOf(i);
    Arrays.sort(order, new Comparator<Integer>()
    {
      public int compare(Integer a, Integer b)
      {
        for (int k = 0; k < m_Sort.size(); k++)
        {
          Comparable x = (Comparable) keys[a.intValue()][k];
          Comparable y = (Comparable) keys[b.intValue()][k];
          int c = (x == null) ? ((y == null) ? 0 : -1) : ((y == null) ? 1 : x.compareTo(y));
          if (c != 0) return m_Sort.isAscending(k) ? c : -c;
        }
        return 0;
      }
    });
    PublicObject[] sorted = new PublicObject[items.length];
    for (int i = 0; i < order.length; i++) sorted[i] = items[order[i].intValue()];
    return sorted;
  }

  public void openItems() throws IfsException
  {
    m_Open = getItems();
    m_Next = 0;
  }

  public void resetItems() throws IfsException { openItems(); }

  /** The next item; error 22000 when there are no more. */
  public PublicObject nextItem() throws IfsException
  {
    if (m_Open == null || m_Next >= m_Open.length) throw new IfsException(22000);
    return m_Open[m_Next++];
  }

  public void closeItems() { m_Open = null; }

  public boolean hasSubfolders() throws IfsException
  {
    PublicObject[] items = getItems();
    for (int i = 0; i < items.length; i++) if (items[i] instanceof Folder) return true;
    return false;
  }

  /** The object at the path below this folder; error 30619 (with 10201) when there is none. */
  public PublicObject findPublicObjectByPath(String path) throws IfsException
  {
    return (PublicObject) m_Session.getLibraryObject(m_Session.getServerSession().findByPath(getId(), path));
  }
}
