/* Stand-in for the repository's ParserCallback: told before and after a parser creates an object. */
package oracle.ifs.beans.parsers;

import oracle.ifs.beans.LibraryObject;
import oracle.ifs.beans.LibraryObjectDefinition;
import oracle.ifs.common.IfsException;

public interface ParserCallback
{
  LibraryObjectDefinition preOperation(LibraryObject object, LibraryObjectDefinition def) throws IfsException;

  void postOperation(LibraryObject object) throws IfsException;

  void signalException(IfsException e) throws IfsException;
}
