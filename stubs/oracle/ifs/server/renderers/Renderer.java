/* Stand-in for the repository's Renderer: renders a server object through a render policy. */
package oracle.ifs.server.renderers;

import java.io.InputStream;
import java.io.Reader;
import java.util.Hashtable;

import oracle.ifs.common.IfsException;
import oracle.ifs.common.RandomAccessContentInterface;
import oracle.ifs.server.S_LibraryObject;

public interface Renderer
{
  InputStream renderAsStream(S_LibraryObject object, Hashtable options) throws IfsException;

  Reader renderAsReader(S_LibraryObject object, Hashtable options) throws IfsException;

  RandomAccessContentInterface renderAsRandomAccessContent(S_LibraryObject object, boolean writable, Hashtable options)
      throws IfsException;
}
