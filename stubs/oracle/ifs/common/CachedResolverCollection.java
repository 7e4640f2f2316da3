/* Stand-in for the repository's CachedResolverCollection: a collection its resolver fills, filled
 * again when a key is not found. */
package oracle.ifs.common;

import oracle.ifs.beans.LibraryObject;

public class CachedResolverCollection extends Collection
{
  private final CollectionResolver m_Resolver;
  private boolean m_Resolved;

  public CachedResolverCollection(CollectionResolver resolver, String className)
  {
    m_Resolver = resolver;
  }

  public void setItems(String[] keys, LibraryObject[] items) throws IfsException
  {
    super.setItems(keys, items);
    m_Resolved = true;
  }

  public Object getItems(String key) throws IfsException
  {
    if (!m_Resolved || (key != null && !m_Items.containsKey(key))) m_Resolver.resolveCollection(this);
    return super.getItems(key);
  }

  public Object getItemCount() throws IfsException
  {
    if (!m_Resolved) m_Resolver.resolveCollection(this);
    return super.getItemCount();
  }
}
