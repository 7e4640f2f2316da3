/* Stand-in for the repository's LibrarySession: a user's connection to the repository. Its server
 * side (S_LibrarySession) holds the database connection. */
package oracle.ifs.beans;

import java.lang.reflect.Constructor;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

import oracle.ifs.common.CachedResolverCollection;
import oracle.ifs.common.Collection;
import oracle.ifs.common.IfsEventHandler;
import oracle.ifs.common.IfsException;
import oracle.ifs.common.Localizer;
import oracle.ifs.common.Transaction;
import oracle.ifs.server.S_ClassObject;
import oracle.ifs.server.S_LibraryObjectData;
import oracle.ifs.server.S_LibrarySession;

public class LibrarySession
{
  private final LibraryService m_Service;
  private final S_LibrarySession m_Server;
  private final Long m_UserId;
  private final Localizer m_Localizer;
  private final Hashtable m_Collections = new Hashtable();
  private final Vector m_Handlers = new Vector();
  private boolean m_Administration;
  private volatile boolean m_Connected = true;
  private Thread m_EventThread;

  LibrarySession(LibraryService service, Connection connection, Long userId, java.util.Locale locale)
  {
    m_Service = service;
    m_UserId = userId;
    m_Server = new S_LibrarySession(connection, this, userId);
    m_Localizer = new Localizer(locale);
  }

  public S_LibrarySession getServerSession() { return m_Server; }

  /** The bean of a stored object, of the bean class its class names. */
  public LibraryObject getLibraryObject(Long id) throws IfsException
  {
    S_LibraryObjectData data = m_Server.loadData(id);
    if (data == null) throw new IfsException(10200, new Object[] { id });
    return newBean(S_ClassObject.byId(data.classId).getBeanClassname(), id, data.classId, data);
  }

  private LibraryObject newBean(String beanClass, Long id, Long classId, S_LibraryObjectData data) throws IfsException
  {
    try
    {
      Constructor k = Class.forName(beanClass).getDeclaredConstructor(
          LibrarySession.class, Long.class, Long.class, S_LibraryObjectData.class);
      k.setAccessible(true);
      return (LibraryObject) k.newInstance(this, id, classId, data);
    }
    catch (Exception e)
    {
      throw new IfsException(0, e);
    }
  }

  // ---------------------------------------------------------------- creating objects

  /** Creates an object of the definition's class through its server class's insert hooks. */
  public LibraryObject createObject(LibraryObjectDefinition def) throws IfsException
  {
    return getLibraryObject(m_Server.createObject(def.toServerDefinition()));
  }

  public PublicObject createPublicObject(LibraryObjectDefinition def) throws IfsException
  {
    return (PublicObject) createObject(def);
  }

  /**
   * This stub takes any definition and returns a plain Object. The repository's method takes a
   * system object definition and returns a SystemObject.
   */
  public Object createSystemObject(LibraryObjectDefinition def) throws IfsException { return createObject(def); }

  public PublicObject getPublicObject(Long id) throws IfsException { return (PublicObject) getLibraryObject(id); }

  public Long[] getIdsForNewObjects(int count) throws IfsException { return m_Server.getIdsForNewObjects(count); }

  // ---------------------------------------------------------------- transactions

  public Transaction beginTransaction() throws IfsException { return m_Server.beginTransaction(); }

  public void completeTransaction(Transaction t) throws IfsException { m_Server.completeTransaction(t); }

  public void abortTransaction(Transaction t) throws IfsException { m_Server.abortTransaction(t); }

  // ---------------------------------------------------------------- user

  public DirectoryUser getDirectoryUser() throws IfsException
  {
    return (DirectoryUser) getLibraryObject(m_Server.getUserId());
  }

  public PrimaryUserProfile getPrimaryUserProfile() throws IfsException
  {
    return getDirectoryUser().getPrimaryUserProfile();
  }

  /** Acts as the user from now on (an administrator's session only). */
  public void impersonateUser(DirectoryUser user) throws IfsException
  {
    if (!isAdministrator((DirectoryUser) getLibraryObject(m_UserId))) throw new IfsException(10300);
    m_Server.setUserId(user.getId());
  }

  boolean isAdministrator(DirectoryUser user) throws IfsException
  {
    return user.getAttribute("ADMINISTRATOR").getBoolean(this);
  }

  /**
   * The flag is only stored, and nothing in this stub reads it, so access is the same with it on
   * or off. In the repository, administration mode lets an administrator's session pass its access
   * checks.
   */
  public void setAdministrationMode(boolean on) throws IfsException { m_Administration = on; }

  public void setFilterDeletedObjectsEnabled(boolean on) throws IfsException { m_Server.setFilterDeletedObjectsEnabled(on); }

  public Localizer getLocalizer() { return m_Localizer; }

  public boolean isConnected() { return m_Connected; }

  public void disconnect() throws IfsException
  {
    m_Connected = false;
    try
    {
      m_Server.getConnection().close();
    }
    catch (SQLException e)
    {
      throw new IfsException(0, e);
    }
  }

  // ---------------------------------------------------------------- folders and collections

  public Folder getRootFolder() throws IfsException { return (Folder) getLibraryObject(m_Server.getRootFolderId()); }

  public String getFolderPathDelimiter() { return "/"; }

  public void registerCollection(CachedResolverCollection collection, String name) { m_Collections.put(name, collection); }

  /** The objects of the class by name. */
  private Collection collectionOf(String className) throws IfsException
  {
    Long[] ids = m_Server.getIdsOfClass(className);
    String[] names = new String[ids.length];
    LibraryObject[] items = new LibraryObject[ids.length];
    for (int i = 0; i < ids.length; i++)
    {
      items[i] = getLibraryObject(ids[i]);
      names[i] = items[i].getName();
    }
    return new Collection(names, items);
  }

  public Collection getPolicyCollection() throws IfsException { return collectionOf("POLICY"); }

  public Collection getFormatCollection() throws IfsException { return collectionOf("FORMAT"); }

  public Collection getSharedAccessControlListCollection() throws IfsException { return collectionOf("ACCESSCONTROLLIST"); }

  public Collection getClassObjectCollection() throws IfsException
  {
    java.util.Collection all = S_ClassObject.all();
    String[] names = new String[all.size()];
    LibraryObject[] items = new LibraryObject[all.size()];
    int i = 0;
    for (Object o : all)
    {
      S_ClassObject co = (S_ClassObject) o;
      names[i] = co.name;
      items[i++] = newBean("oracle.ifs.beans.ClassObject", co.id, co.id, null);
    }
    return new Collection(names, items);
  }

  // ---------------------------------------------------------------- events

  /** From now on the handler is told (status 2, the folder's id) of each item filed in the folder,
   *  by this program or another. */
  public void registerEventHandler(Folder folder, IfsEventHandler handler) throws IfsException
  {
    m_Handlers.addElement(new Object[] { folder.getId(), handler });
    if (m_EventThread == null)
    {
      final S_LibrarySession events = new S_LibrarySession(m_Service.openConnection(), this, m_UserId);
      final long start = ((Number) events.query("SELECT COALESCE(MAX(SEQ), 0) FROM EVENTS", new Object[0]).elementAt(0)).longValue();
      m_EventThread = new Thread("IfsEvents")
      {
        public void run()
        {
          long seen = start;
          while (m_Connected)
          {
            try
            {
              Vector rows = events.query("SELECT SEQ, FOLDERID FROM EVENTS WHERE SEQ > ? ORDER BY SEQ", new Object[] { Long.valueOf(seen) });
              for (int i = 0; i < rows.size(); i += 2)
              {
                seen = ((Long) rows.elementAt(i)).longValue();
                Object[][] handlers = (Object[][]) m_Handlers.toArray(new Object[0][]);
                for (int h = 0; h < handlers.length; h++)
                {
                  if (handlers[h][0].equals(rows.elementAt(i + 1)))
                    ((IfsEventHandler) handlers[h][1]).handleEvent(new oracle.ifs.common.IfsEvent(2, (Long) rows.elementAt(i + 1)));
                }
              }
              Thread.sleep(500);
            }
            catch (Exception e)
            {
              if (!m_Connected) break;
            }
          }
          try { events.getConnection().close(); } catch (SQLException e) { }
        }
      };
      m_EventThread.setDaemon(true);
      m_EventThread.start();
    }
  }

  public void deregisterEventHandler(Folder folder, IfsEventHandler handler) throws IfsException
  {
    for (int i = m_Handlers.size() - 1; i >= 0; i--)
    {
      Object[] entry = (Object[]) m_Handlers.elementAt(i);
      if (entry[0].equals(folder.getId()) && entry[1] == handler) m_Handlers.removeElementAt(i);
    }
  }
}
