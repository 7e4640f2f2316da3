/* Stand-in for the SSL library's OracleSSLCredential: a server's key and certificate, from a wallet that is a PKCS12 key store opened with the wallet password. */
package oracle.security.ssl;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLException;

public class OracleSSLCredential
{
  private String m_WalletPath;
  private String m_WalletPassword;

  public OracleSSLCredential() { }

  /** The wallet: the PKCS12 key store at the path, and its password. */
  public void setWallet(String path, String password)
  {
    m_WalletPath = path;
    m_WalletPassword = password;
  }

  /** The key managers of the wallet's keys (each key opened with the wallet password). */
  KeyManager[] getKeyManagers() throws IOException
  {
    char[] password = m_WalletPassword.toCharArray();
    try (InputStream in = new FileInputStream(m_WalletPath))
    {
      KeyStore wallet = KeyStore.getInstance("PKCS12");
      wallet.load(in, password);
      KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      kmf.init(wallet, password);
      return kmf.getKeyManagers();
    }
    catch (GeneralSecurityException e)
    {
      throw new SSLException("Cannot open wallet " + m_WalletPath, e);
    }
  }
}
