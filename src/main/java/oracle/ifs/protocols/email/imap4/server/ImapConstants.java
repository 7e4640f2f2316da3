/*
 * Holds the names and values the IMAP server reads its settings with: configuration keys (CFG_),
 * property labels (PROP_), fallback defaults (DEF_), and the SSL authentication modes and
 * versions. ImapConnection implements this interface, so it can use CFG_TIMEOUT and CFG_MAXLITERAL
 * with their defaults in config lookups without a prefix.
 */
package oracle.ifs.protocols.email.imap4.server;

public interface ImapConstants
{

  public static final String INBOX_NAME = "inbox";
  public static final String FS_INBOX_EXTENTSION = "inbox";
  public static final String CFG_PORTNUM = "IFS.SERVER.PROTOCOL.IMAP.Port";
  public static final String CFG_SSLPORTNUM = "IFS.SERVER.PROTOCOL.IMAP.SSLPort";
  /**
   * Read when a connection is created, and again whenever a command resets the logout timer, with
   * DEF_TIMEOUT as the fallback.
   */
  public static final String CFG_TIMEOUT = "IFS.SERVER.PROTOCOL.IMAP.Timeout";
  public static final String CFG_MAXLITERAL = "IFS.SERVER.PROTOCOL.IMAP.MaxLiteral";
  public static final String CFG_SSLENABLED = "IFS.SERVER.PROTOCOL.IMAP.SSLEnabled";
  public static final String CFG_SSLVERSION = "IFS.SERVER.PROTOCOL.IMAP.SSLVersion";
  public static final String CFG_SSLCIPHERSUITE = "IFS.SERVER.PROTOCOL.IMAP.SSLCipherSuite";
  public static final String CFG_SSLAUTHENMODE = "IFS.SERVER.PROTOCOL.IMAP.SSLAuthenticationMode";
  public static final String CFG_SSLWALLETPATH = "IFS.SERVER.PROTOCOL.IMAP.SSLWalletPath";
  public static final String CFG_SSLWALLETPWD = "IFS.SERVER.PROTOCOL.IMAP.SSLWalletPwd";
  public static final String CFG_LOGPERF = "IFS.SERVER.PROTOCOL.IMAP.LogPerf";
  public static final String CFG_LOCALHOST = "IFS.SERVER.PROTOCOL.IMAP.LocalHost";
  public static final String CFG_BACKLOG = "IFS.SERVER.PROTOCOL.IMAP.BackLog";

  // Config property tag constants
  public static final String PROP_PORTNUM = "Port";
  public static final String PROP_TIMEOUT = "Timeout";
  public static final String PROP_MAXLITERAL = "MaxLiteral";
  public static final String PROP_SSLENABLED = "SSL Enabled";
  public static final String PROP_SSLVERSION = "SSL Version";
  public static final String PROP_SSLCIPHERSUITE = "SSL Cipher Suite";
  public static final String PROP_SSLAUTHENMODE = "SSL Authentication Mode";
  public static final String PROP_SSLWALLETPATH = "Oracle Wallet Path";
  public static final String PROP_SSLWALLETPWD = "Oracle Wallet Password";
  public static final String PROP_LOCALHOST = "Host Name";
  public static final String PROP_BACKLOG = "BackLog";

  // Default constants
  public static final int DEF_PORTNUM = 143;
  public static final int DEF_SSLPORTNUM = 993;
  public static final boolean DEF_SSLENABLED = false;
  /**
   * These defaults are the same strings as SSLVERSION_ANY and SSLAUTHENMODE_SERVERONLY, so each
   * pair must change together to stay equal.
   */
  public static final String DEF_SSLVERSION = "Any";
  public static final String DEF_SSLAUTHENMODE = "ServerOnly";
  public static final boolean DEF_LOGPERF = false;
  /**
   * 60 * 1000 * 10 = 600,000, the delay given to each connection's logout timer when the timeout
   * key is unset.
   */
  public static final int DEF_TIMEOUT = 60 * 1000 * 10;
  /**
   * Becomes each connection's maxLiteral_ when the MaxLiteral key is unset.
   */
  public static final int DEF_MAXLITERAL = 512;
  public static final int DEF_BACKLOG = 256;
  public static final String DEF_SSLWALLETPATH = "";
  public static final String DEF_SSLWALLETPWD = "";

  // SSL Authentication modes
  public static final String SSLAUTHENMODE_SERVERONLY = "ServerOnly";
  public static final String SSLAUTHENMODE_SERVERCLIENT =  "ServerClient";
  public static final String SSLAUTHENMODE_ANONYMOUS = "Anonymous";

  // SSL Versions
  public static final String SSLVERSION_ANY = "Any";
  public static final String SSLVERSION_3_0 = "3.0";

}
