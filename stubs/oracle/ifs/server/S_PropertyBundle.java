/* Stand-in for the repository's S_PropertyBundle: named values (its attributes). */
package oracle.ifs.server;

import oracle.ifs.common.AttributeValue;
import oracle.ifs.common.IfsException;

public class S_PropertyBundle extends S_PublicObject
{
  public S_PropertyBundle(S_LibrarySession session, S_LibraryObjectData data) { super(session, data); }

  public S_PropertyBundle(S_LibrarySession session, Long classId) { super(session, classId); }

  public AttributeValue getPropertyValue(String name) throws IfsException { return getAttribute(name); }
}
