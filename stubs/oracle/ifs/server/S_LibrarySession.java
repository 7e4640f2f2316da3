/* Stand-in for the repository's S_LibrarySession: the server side of a session. It keeps the
 * repository in an H2 database (tables OBJ, ATTR, CONTENT, REL, META; see LibraryService) that all
 * programs share, and runs the server objects' hooks around insert, update and copy. */
package oracle.ifs.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import oracle.ifs.beans.LibrarySession;
import oracle.ifs.common.AttributeValue;
import oracle.ifs.common.IfsException;
import oracle.ifs.common.Transaction;

public class S_LibrarySession
{
  private final Connection m_Connection;
  private final LibrarySession m_Bean;
  private Long m_UserId;
  private boolean m_FilterDeleted = true;
  private int m_TransactionDepth;

  public S_LibrarySession(Connection connection, LibrarySession bean, Long userId)
  {
    m_Connection = connection;
    m_Bean = bean;
    m_UserId = userId;
  }

  public LibrarySession getLibrarySession() { return m_Bean; }

  public Connection getConnection() { return m_Connection; }

  public Long getUserId() { return m_UserId; }

  public void setUserId(Long id) { m_UserId = id; }

  public void setFilterDeletedObjectsEnabled(boolean on) { m_FilterDeleted = on; }

  public S_ClassObject getClassObjectByName(String name) throws IfsException { return S_ClassObject.byName(name); }

  // ---------------------------------------------------------------- transactions

  public Transaction beginTransaction() throws IfsException
  {
    try
    {
      if (m_TransactionDepth++ == 0) m_Connection.setAutoCommit(false);
    }
    catch (SQLException e) { throw error(e); }
    return new Transaction();
  }

  public void completeTransaction(Transaction t) throws IfsException
  {
    try
    {
      if (m_TransactionDepth > 0 && --m_TransactionDepth == 0)
      {
        m_Connection.commit();
        m_Connection.setAutoCommit(true);
      }
    }
    catch (SQLException e) { throw error(e); }
  }

  public void abortTransaction(Transaction t) throws IfsException
  {
    try
    {
      if (m_TransactionDepth > 0)
      {
        m_TransactionDepth = 0;
        m_Connection.rollback();
        m_Connection.setAutoCommit(true);
      }
    }
    catch (SQLException e) { throw error(e); }
  }

  // ---------------------------------------------------------------- objects

  public Long[] getIdsForNewObjects(int count) throws IfsException
  {
    Long[] ids = new Long[count];
    for (int i = 0; i < count; i++) ids[i] = (Long) query("SELECT NEXT VALUE FOR OBJSEQ", new Object[0]).elementAt(0);
    return ids;
  }

  /** The stored row and attributes of the object, or null when there is none. */
  public S_LibraryObjectData loadData(Long id) throws IfsException
  {
    try (PreparedStatement ps = m_Connection.prepareStatement(
        "SELECT CLASSID, NAME, OWNER, CREATED, MODIFIED, DELETED, FLAGS FROM OBJ WHERE ID = ?"))
    {
      ps.setLong(1, id.longValue());
      S_LibraryObjectData data = new S_LibraryObjectData();
      try (ResultSet rs = ps.executeQuery())
      {
        if (!rs.next()) return null;
        data.id = id;
        data.classId = Long.valueOf(rs.getLong(1));
        data.name = rs.getString(2);
        data.owner = (Long) rs.getObject(3);
        data.created = rs.getTimestamp(4);
        data.modified = rs.getTimestamp(5);
        data.deleted = rs.getBoolean(6);
        data.flags = rs.getInt(7);
      }
      try (PreparedStatement pa = m_Connection.prepareStatement("SELECT NAME, VAL FROM ATTR WHERE ID = ?"))
      {
        pa.setLong(1, id.longValue());
        try (ResultSet rs = pa.executeQuery())
        {
          while (rs.next()) data.attributes.put(rs.getString(1), deserialize(rs.getBytes(2)));
        }
      }
      return data;
    }
    catch (SQLException e) { throw error(e); }
  }

  /** The server object of a stored object; error 10200 when there is none. */
  public S_LibraryObject getObject(Long id) throws IfsException
  {
    S_LibraryObjectData data = loadData(id);
    if (data == null) throw new IfsException(10200, new Object[] { id });
    return S_ClassObject.byId(data.classId).newServerObject(this, data);
  }

  public Object getPublicObject(Long id) throws IfsException { return getObject(id); }

  /** Creates an object of the definition's class, running its insert hooks; returns its id. */
  public Long createObject(S_LibraryObjectDefinition def) throws IfsException
  {
    S_ClassObject co = S_ClassObject.byName(def.classname);
    S_LibraryObject so = co.newServerObject(this, null);
    OperationState os = new OperationState("insert");
    so.extendedPreInsert(os, def);
    S_LibraryObjectDefinition cdef = (S_LibraryObjectDefinition) def.getSystemOption("ContentObjectDefinition");
    if (cdef != null)
    {
      def.setAttribute("CONTENTOBJECT", AttributeValue.newAttributeValue(m_Bean.getLibraryObject(createObject(cdef))));
    }
    Long id = getIdsForNewObjects(1)[0];
    Date created = (def.createDate == null) ? new Date() : def.createDate;
    update("INSERT INTO OBJ (ID, CLASSID, NAME, OWNER, CREATED, MODIFIED, DELETED, FLAGS) VALUES (?, ?, ?, ?, ?, ?, FALSE, 0)",
        new Object[] { id, co.id, def.name, m_UserId, new Timestamp(created.getTime()), new Timestamp(System.currentTimeMillis()) });
    writeAttributes(id, def);
    if (def.content != null) update("INSERT INTO CONTENT (ID, DATA) VALUES (?, ?)", new Object[] { id, def.content });
    so.m_Data = loadData(id);
    so.extendedPostInsert(os, def);
    if (def.addToFolderId != null) addRelationship("FOLDERPATHRELATIONSHIP", def.addToFolderId, id, null);
    return id;
  }

  /** Updates the object's name, create date and attributes, running its update hooks. */
  public void updateObject(Long id, S_LibraryObjectDefinition def) throws IfsException
  {
    S_LibraryObject so = getObject(id);
    OperationState os = new OperationState("update");
    so.extendedPreUpdate(os, def);
    if (def.name != null) update("UPDATE OBJ SET NAME = ? WHERE ID = ?", new Object[] { def.name, id });
    if (def.createDate != null) update("UPDATE OBJ SET CREATED = ? WHERE ID = ?", new Object[] { new Timestamp(def.createDate.getTime()), id });
    update("UPDATE OBJ SET MODIFIED = ? WHERE ID = ?", new Object[] { new Timestamp(System.currentTimeMillis()), id });
    writeAttributes(id, def);
    so.m_Data = loadData(id);
    so.extendedPostUpdate(os, def);
  }

  /** Copies the object (and its content object) running its copy hook; returns the copy's id. */
  public Long copyObject(Long id, S_LibraryObjectDefinition changes) throws IfsException
  {
    S_LibraryObject so = getObject(id);
    S_LibraryObjectData data = so.getData();
    S_LibraryObjectDefinition def = new S_LibraryObjectDefinition();
    def.classname = S_ClassObject.byId(data.classId).name;
    def.name = data.name;
    def.createDate = data.created;
    for (Enumeration e = data.attributes.keys(); e.hasMoreElements(); )
    {
      String name = (String) e.nextElement();
      def.setAttribute(name, (AttributeValue) data.attributes.get(name));
    }
    if (changes != null)
    {
      if (changes.name != null) def.name = changes.name;
      if (changes.createDate != null) def.createDate = changes.createDate;
      def.getAttributes().putAll(changes.getAttributes());
    }
    so.extendedPreCopy(new OperationState("copy"), def);
    Long contentId = def.getAttribute("CONTENTOBJECT") == null ? null : def.getAttribute("CONTENTOBJECT").getReferencedId();
    if (contentId != null)
    {
      Long copy = copyObject(contentId, null);
      update("INSERT INTO CONTENT (ID, DATA, TEXT) SELECT ?, DATA, TEXT FROM CONTENT WHERE ID = ?", new Object[] { copy, contentId });
      def.setAttribute("CONTENTOBJECT", AttributeValue.newAttributeValue(m_Bean.getLibraryObject(copy)));
    }
    Long newId = getIdsForNewObjects(1)[0];
    update("INSERT INTO OBJ (ID, CLASSID, NAME, OWNER, CREATED, MODIFIED, DELETED, FLAGS) VALUES (?, ?, ?, ?, ?, ?, FALSE, ?)",
        new Object[] { newId, data.classId, def.name, m_UserId, new Timestamp(def.createDate.getTime()),
                       new Timestamp(System.currentTimeMillis()), Integer.valueOf(data.flags) });
    writeAttributes(newId, def);
    return newId;
  }

  /** Removes the object for good, with its content object and the relationships it is part of. */
  public void freeObject(Long id) throws IfsException
  {
    S_LibraryObjectData data = loadData(id);
    if (data == null) return;
    AttributeValue content = (AttributeValue) data.attributes.get("CONTENTOBJECT");
    Vector rels = query("SELECT ID FROM REL WHERE LEFTID = ? OR RIGHTID = ?", new Object[] { id, id });
    for (int i = 0; i < rels.size(); i++) freeObject((Long) rels.elementAt(i));
    update("DELETE FROM REL WHERE ID = ?", new Object[] { id });
    update("DELETE FROM ATTR WHERE ID = ?", new Object[] { id });
    update("DELETE FROM CONTENT WHERE ID = ?", new Object[] { id });
    update("DELETE FROM OBJ WHERE ID = ?", new Object[] { id });
    if (content != null && content.getReferencedId() != null) freeObject(content.getReferencedId());
  }

  public void setDeleted(Long id, boolean deleted) throws IfsException
  {
    update("UPDATE OBJ SET DELETED = ? WHERE ID = ?", new Object[] { Boolean.valueOf(deleted), id });
  }

  public void setFlags(Long id, int flags) throws IfsException
  {
    update("UPDATE OBJ SET FLAGS = ? WHERE ID = ?", new Object[] { Integer.valueOf(flags), id });
  }

  private void writeAttributes(Long id, S_LibraryObjectDefinition def) throws IfsException
  {
    for (Enumeration e = def.getAttributes().keys(); e.hasMoreElements(); )
    {
      String name = (String) e.nextElement();
      AttributeValue av = def.getAttribute(name);
      String text = (av.getObject() == null || av.getObject() instanceof byte[]) ? null : av.toString();
      if (text != null && text.length() > 4000) text = text.substring(0, 4000);
      update("MERGE INTO ATTR (ID, NAME, SVAL, VAL) KEY (ID, NAME) VALUES (?, ?, ?, ?)",
          new Object[] { id, name, text, serialize(av) });
    }
  }

  // ---------------------------------------------------------------- relationships and paths

  /** Relates the left object to the right one with a relationship of the class; returns its id. */
  public Long addRelationship(String className, Long left, Long right, S_LibraryObjectDefinition def)
      throws IfsException
  {
    if (def == null) def = new S_LibraryObjectDefinition();
    if (def.classname == null) def.classname = className;
    def.setAttribute("LEFTOBJECT", AttributeValue.newAttributeValue(m_Bean.getLibraryObject(left)));
    def.setAttribute("RIGHTOBJECT", AttributeValue.newAttributeValue(m_Bean.getLibraryObject(right)));
    Long id = createObject(def);
    update("INSERT INTO REL (ID, LEFTID, RIGHTID) VALUES (?, ?, ?)", new Object[] { id, left, right });
    update("INSERT INTO EVENTS (FOLDERID, ITEMID) VALUES (?, ?)", new Object[] { left, right });
    return id;
  }

  /** Unfiles the item from the folder: frees the folder relationships between them. */
  public void removeFolderRelationships(Long folder, Long item) throws IfsException
  {
    Vector rels = query("SELECT R.ID, O.CLASSID FROM REL R JOIN OBJ O ON O.ID = R.ID WHERE R.LEFTID = ? AND R.RIGHTID = ?",
        new Object[] { folder, item });
    for (int i = 0; i < rels.size(); i += 2)
    {
      if (S_ClassObject.byId((Long) rels.elementAt(i + 1)).isSubclassOf("FOLDERPATHRELATIONSHIP")) freeObject((Long) rels.elementAt(i));
    }
  }

  /** The ids of the relationships of the class (or a subclass) leftward of nothing but this object. */
  public Long[] getRightwardRelationshipIds(Long left, String className) throws IfsException
  {
    Vector ids = query("SELECT R.ID, O.CLASSID FROM REL R JOIN OBJ O ON O.ID = R.ID WHERE R.LEFTID = ? ORDER BY R.ID",
        new Object[] { left });
    Vector result = new Vector();
    for (int i = 0; i < ids.size(); i += 2)
    {
      if (S_ClassObject.byId((Long) ids.elementAt(i + 1)).isSubclassOf(className)) result.addElement(ids.elementAt(i));
    }
    return (Long[]) result.toArray(new Long[0]);
  }

  /** The ids of the items filed in the folder, in the order they were filed. */
  public Long[] getItemIds(Long folder) throws IfsException
  {
    Vector rows = query("SELECT R.RIGHTID, O.CLASSID, I.DELETED FROM REL R JOIN OBJ O ON O.ID = R.ID "
        + "JOIN OBJ I ON I.ID = R.RIGHTID WHERE R.LEFTID = ? ORDER BY R.ID", new Object[] { folder });
    Vector result = new Vector();
    for (int i = 0; i < rows.size(); i += 3)
    {
      if (S_ClassObject.byId((Long) rows.elementAt(i + 1)).isSubclassOf("FOLDERPATHRELATIONSHIP")
          && !(m_FilterDeleted && ((Boolean) rows.elementAt(i + 2)).booleanValue()))
        result.addElement(rows.elementAt(i));
    }
    return (Long[]) result.toArray(new Long[0]);
  }

  /** The object at the path below the folder ("/" separated); error 30619 (with 10201) if none. */
  public Long findByPath(Long folder, String path) throws IfsException
  {
    Long current = folder;
    String[] names = path.split("/");
    for (int i = 0; i < names.length; i++)
    {
      if (names[i].length() == 0 || names[i].equals(".")) continue;
      Long next = null;
      Long[] items = getItemIds(current);
      for (int j = 0; j < items.length && next == null; j++)
      {
        if (names[i].equals(loadData(items[j]).name)) next = items[j];
      }
      if (next == null) throw new IfsException(30619, new Object[] { path }, new IfsException(10201, new Object[] { path }));
      current = next;
    }
    return current;
  }

  /** A path of the object from the root folder, through the first folder that holds it. */
  public String getPath(Long id) throws IfsException
  {
    Long root = getRootFolderId();
    String path = "";
    for (Long current = id; !current.equals(root); )
    {
      Vector parents = query("SELECT R.LEFTID FROM REL R JOIN OBJ O ON O.ID = R.ID WHERE R.RIGHTID = ? "
          + "AND O.CLASSID = ? ORDER BY R.ID", new Object[] { current, S_ClassObject.byName("FOLDERPATHRELATIONSHIP").id });
      if (parents.isEmpty()) return null;
      path = "/" + loadData(current).name + path;
      current = (Long) parents.elementAt(0);
    }
    return (path.length() == 0) ? "/" : path;
  }

  public Long getRootFolderId() throws IfsException
  {
    return Long.valueOf((String) query("SELECT VAL FROM META WHERE NAME = 'ROOTFOLDER'", new Object[0]).elementAt(0));
  }

  /** The ids of the objects of the class or its subclasses. */
  public Long[] getIdsOfClass(String className) throws IfsException
  {
    Vector rows = query("SELECT ID, CLASSID FROM OBJ ORDER BY ID", new Object[0]);
    Vector result = new Vector();
    for (int i = 0; i < rows.size(); i += 2)
    {
      if (S_ClassObject.byId((Long) rows.elementAt(i + 1)).isSubclassOf(className)) result.addElement(rows.elementAt(i));
    }
    return (Long[]) result.toArray(new Long[0]);
  }

  // ---------------------------------------------------------------- content

  public byte[] getContent(Long contentId) throws IfsException
  {
    Vector rows = query("SELECT DATA FROM CONTENT WHERE ID = ?", new Object[] { contentId });
    return (rows.isEmpty() || rows.elementAt(0) == null) ? new byte[0] : (byte[]) rows.elementAt(0);
  }

  public String getIndexedText(Long contentId) throws IfsException
  {
    Vector rows = query("SELECT TEXT FROM CONTENT WHERE ID = ?", new Object[] { contentId });
    return rows.isEmpty() ? null : (String) rows.elementAt(0);
  }

  public void setIndexedText(Long contentId, String text) throws IfsException
  {
    update("UPDATE CONTENT SET TEXT = ? WHERE ID = ?", new Object[] { text, contentId });
  }

  // ---------------------------------------------------------------- SQL

  /** Runs a query with parameters; returns the columns of all rows, row after row. */
  public Vector query(String sql, Object[] params) throws IfsException
  {
    try (PreparedStatement ps = m_Connection.prepareStatement(sql))
    {
      for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
      Vector result = new Vector();
      try (ResultSet rs = ps.executeQuery())
      {
        int columns = rs.getMetaData().getColumnCount();
        while (rs.next())
        {
          for (int i = 1; i <= columns; i++)
          {
            Object value = rs.getObject(i);
            if (value instanceof java.sql.Clob) value = rs.getString(i);
            else if (value instanceof java.sql.Blob) value = rs.getBytes(i);
            result.addElement(value);
          }
        }
      }
      return result;
    }
    catch (SQLException e) { throw error(e); }
  }

  public int update(String sql, Object[] params) throws IfsException
  {
    try (PreparedStatement ps = m_Connection.prepareStatement(sql))
    {
      for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
      return ps.executeUpdate();
    }
    catch (SQLException e) { throw error(e); }
  }

  private static IfsException error(SQLException e) { return new IfsException(0, e); }

  private static byte[] serialize(Object o) throws IfsException
  {
    try
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      ObjectOutputStream out = new ObjectOutputStream(bytes);
      out.writeObject(o);
      out.close();
      return bytes.toByteArray();
    }
    catch (java.io.IOException e) { throw new IfsException(0, e); }
  }

  private static Object deserialize(byte[] b) throws IfsException
  {
    try
    {
      return new ObjectInputStream(new ByteArrayInputStream(b)).readObject();
    }
    catch (Exception e) { throw new IfsException(0, e); }
  }
}
