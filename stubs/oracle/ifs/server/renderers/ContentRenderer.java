/* Stand-in for the repository's ContentRenderer: renders a document as its own content, and tells
 * its size through the SIZE option. */
package oracle.ifs.server.renderers;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;

import oracle.ifs.common.IfsException;
import oracle.ifs.common.RandomAccessContentInterface;
import oracle.ifs.server.S_Document;
import oracle.ifs.server.S_LibraryObject;
import oracle.ifs.server.S_LibrarySession;

public class ContentRenderer implements Renderer
{
  public ContentRenderer(S_LibrarySession session) { }

  public InputStream renderAsStream(S_LibraryObject object, Hashtable options) throws IfsException
  {
    S_Document doc = (S_Document) object;
    if (options != null && options.get("SIZE") != null) options.put("SIZE", Long.valueOf(doc.getContentSize()));
    return doc.getContentStream();
  }

  public Reader renderAsReader(S_LibraryObject object, Hashtable options) throws IfsException
  {
    return new InputStreamReader(renderAsStream(object, options));
  }

  public RandomAccessContentInterface renderAsRandomAccessContent(S_LibraryObject object, boolean writable, Hashtable options)
      throws IfsException
  {
    return ((S_Document) object).getContentObject().getRandomAccessContent(writable, object);
  }
}
