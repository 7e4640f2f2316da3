/* Stand-in for the SSL library's OracleSSLServerSocketFactory: SSL server sockets over JSSE, with the credential and protocol version set on it (SSLServerSocketFactory.getDefault() returns it: see IfsServer). */
package oracle.security.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

public class OracleSSLServerSocketFactory extends SSLServerSocketFactory
{
  private OracleSSLCredential m_Credential;
  private int m_Version;

  public OracleSSLServerSocketFactory() { }

  /** 0: any protocol JSSE enables; 768 (0x0300): SSL 3.0 only. */
  public void setSSLProtocolVersion(int version) { m_Version = version; }

  /** The server's credential; null: none (anonymous). */
  public void setSSLCredentials(OracleSSLCredential credential) { m_Credential = credential; }

  /** The JSSE factory of a context with the credential's keys. */
  private SSLServerSocketFactory factory() throws IOException
  {
    try
    {
      SSLContext context = SSLContext.getInstance("TLS");
      context.init((m_Credential == null) ? null : m_Credential.getKeyManagers(), null, null);
      return context.getServerSocketFactory();
    }
    catch (GeneralSecurityException e)
    {
      throw new SSLException(e);
    }
  }

  private ServerSocket configure(ServerSocket socket)
  {
    if (m_Version == 768) ((SSLServerSocket) socket).setEnabledProtocols(new String[] { "SSLv3" });
    return socket;
  }

  public ServerSocket createServerSocket(int port) throws IOException
  {
    return configure(factory().createServerSocket(port));
  }

  public ServerSocket createServerSocket(int port, int backlog) throws IOException
  {
    return configure(factory().createServerSocket(port, backlog));
  }

  public ServerSocket createServerSocket(int port, int backlog, InetAddress address) throws IOException
  {
    return configure(factory().createServerSocket(port, backlog, address));
  }

  public String[] getDefaultCipherSuites() { return defaultContext().getServerSocketFactory().getDefaultCipherSuites(); }

  public String[] getSupportedCipherSuites() { return defaultContext().getServerSocketFactory().getSupportedCipherSuites(); }

  private static SSLContext defaultContext()
  {
    try
    {
      return SSLContext.getDefault();
    }
    catch (NoSuchAlgorithmException e)
    {
      throw new IllegalStateException(e);
    }
  }
}
