/* Stand-in for the repository's Parser: stores what it reads as repository objects. */
package oracle.ifs.beans.parsers;

import java.io.InputStream;
import java.io.Reader;
import java.util.Hashtable;

import oracle.ifs.beans.Document;
import oracle.ifs.beans.LibraryObject;
import oracle.ifs.common.IfsException;

public interface Parser
{
  LibraryObject parse(InputStream stream, ParserCallback callback, Hashtable options) throws IfsException;

  LibraryObject parse(Reader reader, ParserCallback callback, Hashtable options) throws IfsException;

  LibraryObject parse(Document document, ParserCallback callback, Hashtable options) throws IfsException;
}
