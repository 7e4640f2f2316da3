/* Stand-in for the repository's S_PublicObject. */
package oracle.ifs.server;

import oracle.ifs.common.AttributeValue;
import oracle.ifs.common.IfsException;

public class S_PublicObject extends S_LibraryObject
{
  public S_PublicObject(S_LibrarySession session, S_LibraryObjectData data) { super(session, data); }

  public S_PublicObject(S_LibrarySession session, Long classId) { super(session, classId); }

  /** The relationships of the class (or a subclass) whose left object this is, in their order. */
  public S_Relationship[] getRightwardRelationships(String className, Object unused) throws IfsException
  {
    Long[] ids = m_Session.getRightwardRelationshipIds(getId(), className);
    S_Relationship[] result = new S_Relationship[ids.length];
    for (int i = 0; i < ids.length; i++) result[i] = (S_Relationship) m_Session.getObject(ids[i]);
    return result;
  }

  /** Makes the copy refer to a copy of the object this one's attribute refers to. */
  public void clonePublicObjectAttribute(OperationState os, S_LibraryObjectDefinition def, String name)
      throws IfsException
  {
    Long id = getAttribute(name).getReferencedId();
    if (id != null)
    {
      def.setAttribute(name, AttributeValue.newAttributeValue(m_Session.getLibrarySession().getLibraryObject(m_Session.copyObject(id, null))));
    }
  }
}
