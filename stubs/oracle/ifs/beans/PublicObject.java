/* Stand-in for the repository's PublicObject: an object that can be filed in folders. */
package oracle.ifs.beans;

import oracle.ifs.common.AccessLevel;
import oracle.ifs.common.IfsException;
import oracle.ifs.common.PublicObjectInterface;
import oracle.ifs.server.S_LibraryObjectData;

public class PublicObject extends LibraryObject implements PublicObjectInterface
{
  protected PublicObject(LibrarySession session, Long id, Long classId, S_LibraryObjectData data)
  {
    super(session, id, classId, data);
  }

  /** True for the object's owner and for an administrator. */
  public boolean checkEffectiveAccess(DirectoryUser user, AccessLevel level) throws IfsException
  {
    Long owner = getServerObject().getData().owner;
    return m_Session.isAdministrator(user) || owner == null || owner.equals(user.getId());
  }

  /** A copy of this object (filed nowhere), with the definition's changes if one is given. */
  public Object copy(Object def) throws IfsException
  {
    return m_Session.getLibraryObject(m_Session.getServerSession().copyObject(getId(),
        (def == null) ? null : ((LibraryObjectDefinition) def).toServerDefinition()));
  }

  public void delete() throws IfsException { m_Session.getServerSession().setDeleted(getId(), true); }

  public void undelete() throws IfsException { m_Session.getServerSession().setDeleted(getId(), false); }

  public boolean isDeleted() throws IfsException { return getServerObject().getData().deleted; }

  public int getFlags() throws IfsException { return getServerObject().getData().flags; }

  public void setFlags(int flags) throws IfsException { m_Session.getServerSession().setFlags(getId(), flags); }

  public String getAnyFolderPath() throws IfsException { return m_Session.getServerSession().getPath(getId()); }

  public Object getOwner() throws IfsException
  {
    Long owner = getServerObject().getData().owner;
    return (owner == null) ? null : m_Session.getLibraryObject(owner);
  }

  /** The relationships of the class (or a subclass) whose left object this is. */
  public Relationship[] getRightwardRelationships(ClassObject classObject) throws IfsException
  {
    Long[] ids = m_Session.getServerSession().getRightwardRelationshipIds(getId(), classObject.getName());
    Relationship[] result = new Relationship[ids.length];
    for (int i = 0; i < ids.length; i++) result[i] = (Relationship) m_Session.getLibraryObject(ids[i]);
    return result;
  }
}
