/* Stand-in for the repository's PublicObjectUtilities: moves an object from one folder to another under a new name. */
package oracle.ifs.utils.common;

import oracle.ifs.beans.Folder;
import oracle.ifs.beans.LibrarySession;
import oracle.ifs.beans.PublicObject;
import oracle.ifs.common.IfsException;
import oracle.ifs.common.Transaction;

public class PublicObjectUtilities
{
  private final LibrarySession m_Session;

  public PublicObjectUtilities(LibrarySession session) { m_Session = session; }

  /** Unfiles the item from the folder "from", files it in "to" and gives it the new name, in one
   *  transaction. */
  public void movePublicObject(Folder from, Folder to, PublicObject item, String newName) throws IfsException
  {
    Transaction t = m_Session.beginTransaction();
    try
    {
      m_Session.getServerSession().removeFolderRelationships(from.getId(), item.getId());
      to.addItem(item);
      if (newName != null) item.setName(newName);
      m_Session.completeTransaction(t);
    }
    catch (IfsException e)
    {
      m_Session.abortTransaction(t);
      throw e;
    }
  }
}
