/* Stand-in for the repository's LibraryService. startService(name, password) reads the settings of
 * the service from <name>.properties on the class path (stubs/): the database folder, the schema
 * password, the login the servers use, the class files and the users. The repository is an H2
 * database in that folder, opened with AUTO_SERVER so that every program running at once shares it;
 * a new one gets its tables, classes, root folder and users. */
package oracle.ifs.beans;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import oracle.ifs.common.AttributeValue;
import oracle.ifs.common.CleartextCredential;
import oracle.ifs.common.ConnectOptions;
import oracle.ifs.common.Credential;
import oracle.ifs.common.IfsException;
import oracle.ifs.server.S_ClassObject;
import oracle.ifs.server.S_LibrarySession;

public class LibraryService
{
  private static final Hashtable s_Services = new Hashtable();
  private final String m_Name;
  private final Properties m_Settings;
  private final String m_Url;

  private LibraryService(String name, Properties settings)
  {
    m_Name = name;
    m_Settings = settings;
    m_Url = "jdbc:h2:file:" + new File(settings.getProperty("database")).getAbsolutePath()
        + "/repository;AUTO_SERVER=TRUE;LOCK_TIMEOUT=20000;AUTO_RECONNECT=TRUE";
  }

  public static LibraryService startService(String name, String schemaPassword) throws IfsException
  {
    LibraryService service = (LibraryService) s_Services.get(name);
    if (service != null) return service;
    Properties settings = new Properties();
    try (InputStream in = LibraryService.class.getClassLoader().getResourceAsStream(name + ".properties"))
    {
      if (in == null) throw new IfsException(10301, new Object[] { name });
      settings.load(new InputStreamReader(in, StandardCharsets.UTF_8));
    }
    catch (java.io.IOException e)
    {
      throw new IfsException(10301, new Object[] { name }, e);
    }
    if (!settings.getProperty("schemaPassword").equals(schemaPassword)) throw new IfsException(10300);
    service = new LibraryService(name, settings);
    service.open();
    s_Services.put(name, service);
    return service;
  }

  public static LibraryService findService(String name) throws IfsException
  {
    LibraryService service = (LibraryService) s_Services.get(name);
    if (service == null) throw new IfsException(10301, new Object[] { name });
    return service;
  }

  public String getName() { return m_Name; }

  /** The login the servers of this service use. */
  public CleartextCredential getServerCredential()
  {
    return new CleartextCredential(m_Settings.getProperty("serverUser"), m_Settings.getProperty("serverPassword"));
  }

  /** A session of the user whose name and password the credential holds; error 10300 otherwise. */
  public LibrarySession connect(Credential credential, ConnectOptions options) throws IfsException
  {
    CleartextCredential c = (CleartextCredential) credential;
    Connection connection = openConnection();
    LibrarySession session = new LibrarySession(this, connection, null, (options == null) ? null : options.getLocale());
    Vector rows = session.getServerSession().query(
        "SELECT O.ID FROM OBJ O JOIN ATTR A ON A.ID = O.ID AND A.NAME = 'PASSWORD' WHERE O.NAME = ? AND O.CLASSID = ? AND A.SVAL = ?",
        new Object[] { c.getName(), S_ClassObject.byName("DIRECTORYUSER").id, c.getPassword() });
    if (!rows.isEmpty()) return new LibrarySession(this, connection, (Long) rows.elementAt(0), session.getLocalizer().getLocale());
    try { connection.close(); } catch (SQLException e) { }
    throw new IfsException(10300);
  }

  /** A connection to the database; while another program is opening it (H2 says the file is
   *  locked), tried again for up to ten seconds. */
  Connection openConnection() throws IfsException
  {
    for (int tries = 0; ; tries++)
    {
      try
      {
        return DriverManager.getConnection(m_Url, "ifs", m_Settings.getProperty("schemaPassword"));
      }
      catch (SQLException e)
      {
        if (tries == 20 || (e.getErrorCode() != 8000 && e.getErrorCode() != 90020)) throw new IfsException(0, e);
      }
      try { Thread.sleep(500); } catch (InterruptedException e) { }
    }
  }

  // ---------------------------------------------------------------- a new repository

  private void open() throws IfsException
  {
    Connection connection = openConnection();
    try (Statement st = connection.createStatement())
    {
      st.execute("CREATE TABLE IF NOT EXISTS META (NAME VARCHAR(100) PRIMARY KEY, VAL VARCHAR(4000))");
      boolean created = st.executeUpdate("MERGE INTO META (NAME, VAL) KEY (NAME) SELECT 'CREATED', 'no' FROM DUAL "
          + "WHERE NOT EXISTS (SELECT 1 FROM META WHERE NAME = 'CREATED')") > 0;
      if (created)
      {
        st.execute("CREATE TABLE OBJ (ID BIGINT PRIMARY KEY, CLASSID BIGINT, NAME VARCHAR(4000), OWNER BIGINT, "
            + "CREATED TIMESTAMP, MODIFIED TIMESTAMP, DELETED BOOLEAN, FLAGS INT)");
        st.execute("CREATE TABLE ATTR (ID BIGINT, NAME VARCHAR(200), SVAL VARCHAR(4000), VAL BLOB, PRIMARY KEY (ID, NAME))");
        st.execute("CREATE TABLE CONTENT (ID BIGINT PRIMARY KEY, DATA BLOB, TEXT CLOB)");
        st.execute("CREATE TABLE REL (ID BIGINT PRIMARY KEY, LEFTID BIGINT, RIGHTID BIGINT)");
        st.execute("CREATE INDEX REL_LEFT ON REL (LEFTID)");
        st.execute("CREATE INDEX REL_RIGHT ON REL (RIGHTID)");
        st.execute("CREATE TABLE EVENTS (SEQ BIGINT AUTO_INCREMENT PRIMARY KEY, FOLDERID BIGINT, ITEMID BIGINT)");
        st.execute("CREATE TABLE CLASSES (ID BIGINT PRIMARY KEY, NAME VARCHAR(100), SUPERNAME VARCHAR(100), BEAN VARCHAR(400), SERVER VARCHAR(400))");
        st.execute("CREATE TABLE ATTRDEF (CLASSNAME VARCHAR(100), NAME VARCHAR(100), DATATYPE VARCHAR(40), DATALENGTH INT)");
        st.execute("CREATE SEQUENCE OBJSEQ START WITH 1000");
      }
      loadClasses(connection, created);
      if (created) populate();
    }
    catch (SQLException e)
    {
      throw new IfsException(0, e);
    }
    finally
    {
      try { connection.close(); } catch (SQLException e) { }
    }
  }

  /** Reads the class registry; a new repository first gets it from the class files. */
  private void loadClasses(Connection connection, boolean created) throws IfsException, SQLException
  {
    S_LibrarySession s = new S_LibrarySession(connection, null, null);
    if (created)
    {
      StringTokenizer files = new StringTokenizer(m_Settings.getProperty("classes"), ",");
      while (files.hasMoreTokens())
      {
        for (String[] f : readLines(files.nextToken().trim()))
        {
          if (f[0].equals("class"))
          {
            s.update("INSERT INTO CLASSES (ID, NAME, SUPERNAME, BEAN, SERVER) VALUES (?, ?, ?, ?, ?)",
                new Object[] { s.getIdsForNewObjects(1)[0], f[1], dash(f[2]), dash(f[3]), dash(f[4]) });
          }
          else if (f[0].equals("attribute"))
          {
            s.update("INSERT INTO ATTRDEF (CLASSNAME, NAME, DATATYPE, DATALENGTH) VALUES (?, ?, ?, ?)",
                new Object[] { f[1], f[2], f[3], (f.length > 4) ? Integer.valueOf(f[4]) : null });
          }
        }
      }
    }
    Vector rows = s.query("SELECT ID, NAME, SUPERNAME, BEAN, SERVER FROM CLASSES", new Object[0]);
    for (int i = 0; i < rows.size(); i += 5)
    {
      new S_ClassObject((Long) rows.elementAt(i), (String) rows.elementAt(i + 1), (String) rows.elementAt(i + 2),
          (String) rows.elementAt(i + 3), (String) rows.elementAt(i + 4));
    }
    rows = s.query("SELECT CLASSNAME, NAME, DATATYPE, DATALENGTH FROM ATTRDEF", new Object[0]);
    for (int i = 0; i < rows.size(); i += 4)
    {
      S_ClassObject.byName((String) rows.elementAt(i)).addAttribute((String) rows.elementAt(i + 1),
          (String) rows.elementAt(i + 2), (Integer) rows.elementAt(i + 3));
    }
  }

  private static String dash(String s) { return s.equals("-") ? null : s; }

  /** The lines of a class file, each split at tabs; blank lines and # comments left out. */
  private static Vector<String[]> readLines(String resource) throws IfsException
  {
    Vector<String[]> lines = new Vector<String[]>();
    try (InputStream in = LibraryService.class.getClassLoader().getResourceAsStream(resource))
    {
      BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
      for (String line; (line = r.readLine()) != null; )
      {
        if (line.trim().length() > 0 && !line.startsWith("#")) lines.addElement(line.trim().split("\\s*\\t\\s*"));
      }
    }
    catch (Exception e)
    {
      throw new IfsException(0, e);
    }
    return lines;
  }

  /** Fills a new repository: the root folder, the server login, policies, formats, ACLs and users. */
  private void populate() throws IfsException
  {
    Connection connection = openConnection();
    LibrarySession session = new LibrarySession(this, connection, null, null);
    S_LibrarySession s = session.getServerSession();
    LibraryObjectDefinition def = new LibraryObjectDefinition(session);
    def.setClassname("FOLDER");
    def.setName("");
    Long root = s.createObject(def.toServerDefinition());
    s.update("INSERT INTO META (NAME, VAL) VALUES ('ROOTFOLDER', ?)", new Object[] { root.toString() });
    s.update("UPDATE META SET VAL = 'yes' WHERE NAME = 'CREATED'", new Object[0]);
    Long admin = createUser(session, m_Settings.getProperty("serverUser"), m_Settings.getProperty("serverPassword"), true);
    s.setUserId(admin);
    StringTokenizer files = new StringTokenizer(m_Settings.getProperty("classes"), ",");
    while (files.hasMoreTokens())
    {
      for (String[] f : readLines(files.nextToken().trim()))
      {
        if (f[0].equals("policy"))
        {
          def = new PolicyDefinition(session);
          def.setName(f[1]);
          def.setAttribute("OPERATION", AttributeValue.newAttributeValue(f[2]));
          def.setAttribute("IMPLEMENTATIONNAME", AttributeValue.newAttributeValue(f[3]));
          session.createObject(def);
        }
        else if (f[0].equals("format") || f[0].equals("acl"))
        {
          def = new LibraryObjectDefinition(session);
          def.setClassname(f[0].equals("format") ? "FORMAT" : "ACCESSCONTROLLIST");
          def.setName(f[1]);
          session.createObject(def);
        }
      }
    }
    mkdirs(session, "/home");
    StringTokenizer users = new StringTokenizer(m_Settings.getProperty("users", ""), ",");
    while (users.hasMoreTokens())
    {
      String name = users.nextToken().trim();
      String[] u = m_Settings.getProperty("user." + name).split(",");
      s.setUserId(admin);
      Long user = createUser(session, name, u[0].trim(), false);
      s.setUserId(user);
      DirectoryUser du = (DirectoryUser) session.getLibraryObject(user);
      Folder home = mkdirs(session, "/home/" + name);
      Folder mail = mkdirs(session, "/home/" + name + "/mail");
      ContentQuota quota = du.getPrimaryUserProfile().getContentQuota();
      quota.setAttribute("ALLOCATEDSTORAGE", AttributeValue.newAttributeValue(Long.parseLong(u[2].trim())));
      quota.setAttribute("ENABLED", AttributeValue.newAttributeValue(true));
      du.getPrimaryUserProfile().setAttribute("HOMEFOLDER", AttributeValue.newAttributeValue(home));
      try
      {
        def = (LibraryObjectDefinition) Class.forName(m_Settings.getProperty("profileDefinition"))
            .getConstructor(LibrarySession.class).newInstance(session);
      }
      catch (Exception e)
      {
        throw new IfsException(0, e);
      }
      def.setName(name);
      def.setAttribute("EMAILADDRESS", AttributeValue.newAttributeValue(u[1].trim()));
      def.setAttribute("DIRECTORYUSER", AttributeValue.newAttributeValue(du));
      def.setAttribute("MAILDIRECTORYLOCATION", AttributeValue.newAttributeValue(mail));
      session.createObject(def);
    }
    session.disconnect();
  }

  private Long createUser(LibrarySession session, String name, String password, boolean administrator) throws IfsException
  {
    S_LibrarySession s = session.getServerSession();
    LibraryObjectDefinition def = new LibraryObjectDefinition(session);
    def.setClassname("DIRECTORYUSER");
    def.setName(name);
    def.setAttribute("PASSWORD", AttributeValue.newAttributeValue(password));
    def.setAttribute("ADMINISTRATOR", AttributeValue.newAttributeValue(administrator));
    Long user = s.createObject(def.toServerDefinition());
    def = new LibraryObjectDefinition(session);
    def.setClassname("CONTENTQUOTA");
    def.setName(name);
    def.setAttribute("DIRECTORYUSER", AttributeValue.newAttributeValue(session.getLibraryObject(user)));
    def.setAttribute("ENABLED", AttributeValue.newAttributeValue(false));
    Long quota = s.createObject(def.toServerDefinition());
    def = new LibraryObjectDefinition(session);
    def.setClassname("PRIMARYUSERPROFILE");
    def.setName(name);
    def.setAttribute("DIRECTORYUSER", AttributeValue.newAttributeValue(session.getLibraryObject(user)));
    def.setAttribute("CONTENTQUOTA", AttributeValue.newAttributeValue(session.getLibraryObject(quota)));
    def.setAttribute("HOMEFOLDER", AttributeValue.newAttributeValue(session.getRootFolder()));
    Long profile = s.createObject(def.toServerDefinition());
    session.getLibraryObject(user).setAttribute("PRIMARYUSERPROFILE", AttributeValue.newAttributeValue(session.getLibraryObject(profile)));
    return user;
  }

  /** The folder at the absolute path, made (owned by the session's user) where missing. */
  private static Folder mkdirs(LibrarySession session, String path) throws IfsException
  {
    Folder folder = session.getRootFolder();
    for (String name : path.substring(1).split("/"))
    {
      try
      {
        folder = (Folder) folder.findPublicObjectByPath(name);
      }
      catch (IfsException e)
      {
        FolderDefinition def = new FolderDefinition(session);
        def.setName(name);
        def.setAddToFolderOption(folder);
        folder = (Folder) session.createPublicObject(def);
      }
    }
    return folder;
  }
}
