/* Stand-in for the repository's ContentObject: a document's stored bytes. */
package oracle.ifs.beans;

import oracle.ifs.common.IfsException;
import oracle.ifs.common.ObjectReferenceAttributeValue;
import oracle.ifs.server.S_ContentObject;
import oracle.ifs.server.S_LibraryObjectData;

public class ContentObject extends LibraryObject
{
  protected ContentObject(LibrarySession session, Long id, Long classId, S_LibraryObjectData data)
  {
    super(session, id, classId, data);
  }

  public int getContentSize() throws IfsException
  {
    return (int) ((S_ContentObject) getServerObject()).getContentSize();
  }

  public ObjectReferenceAttributeValue getObjectReferenceAttribute(String name) throws IfsException
  {
    Object value = getAttribute(name);
    return (value instanceof ObjectReferenceAttributeValue) ? (ObjectReferenceAttributeValue) value : null;
  }
}
