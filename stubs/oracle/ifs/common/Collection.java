/* Stand-in for the repository's Collection: repository objects by key. */
package oracle.ifs.common;

import java.util.Hashtable;

public class Collection
{
  protected Hashtable m_Items = new Hashtable();

  public Collection() { }

  public Collection(String[] keys, Object[] items) { setItems(keys, items); }

  protected void setItems(String[] keys, Object[] items)
  {
    Hashtable table = new Hashtable();
    for (int i = 0; i < keys.length; i++) if (keys[i] != null) table.put(keys[i], items[i]);
    m_Items = table;
  }

  /** The item of the key; error 12200 when there is none. */
  public Object getItems(String key) throws IfsException
  {
    Object item = (key == null) ? null : m_Items.get(key);
    if (item == null) throw new IfsException(12200, new Object[] { key });
    return item;
  }

  public Object getItemCount() throws IfsException { return Integer.valueOf(m_Items.size()); }
}
