/* Stand-in for the repository's IfsServer: a Server of a repository service, with its own session under the server login; its SSL server sockets come from the stand-in's JSSE factory. */
package oracle.ifs.management.domain;

import java.security.Security;

import oracle.ifs.beans.LibraryService;
import oracle.ifs.beans.LibrarySession;
import oracle.ifs.common.CleartextCredential;
import oracle.ifs.common.ConnectOptions;
import oracle.ifs.common.Credential;
import oracle.ifs.common.IfsException;

public class IfsServer extends Server
{
  static
  {
    // What javax.net.ssl.SSLServerSocketFactory.getDefault() makes when a server asks for it.
    if (Security.getProperty("ssl.ServerSocketFactory.provider") == null)
      Security.setProperty("ssl.ServerSocketFactory.provider", "oracle.security.ssl.OracleSSLServerSocketFactory");
  }

  private LibrarySession m_Session;

  public IfsServer() { }

  /** The service named at initialize (started beforehand with LibraryService.startService). */
  public LibraryService getService() throws IfsException { return LibraryService.findService(m_ServiceName); }

  /** Connects the server's own session under the service's server login. */
  public LibrarySession connectSession() throws IfsException
  {
    LibraryService service = getService();
    m_Session = service.connect(service.getServerCredential(), new ConnectOptions());
    return m_Session;
  }

  public void disconnectSession() throws IfsException
  {
    if (m_Session != null) m_Session.disconnect();
    m_Session = null;
  }

  /** The server login of the service for that user name (or for none); the stand-in knows no other
   *  user's password: error 10300. */
  public Credential getCredential(String user) throws IfsException
  {
    CleartextCredential login = getService().getServerCredential();
    if (user == null || user.equals(login.getName())) return login;
    throw new IfsException(10300);
  }
}
