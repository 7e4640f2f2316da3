/* Stand-in for the repository's CollectionResolver: fills a cached collection. */
package oracle.ifs.common;

public interface CollectionResolver
{
  void resolveCollection(CachedResolverCollection collection) throws IfsException;
}
