package oracle.ifs.protocols.email.imap4.server;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

import oracle.ifs.beans.LibraryService;
import oracle.ifs.beans.LibrarySession;
import oracle.ifs.common.AttributeValue;
import oracle.ifs.common.IfsException;
import oracle.ifs.common.Localizer;
import oracle.ifs.common.ParameterTable;
import oracle.ifs.management.domain.IfsServer;
import oracle.ifs.protocols.common.SocketUtilities;
import oracle.ifs.release.Versions;
import oracle.security.ssl.OracleSSLCredential;
import oracle.security.ssl.OracleSSLServerSocketFactory;

/**
 * The <code>Imap</code> class is the main class for the Internet File
 * System IMAP4 Service implementation
 * <hr>
 */

public class Imap extends IfsServer implements ImapConstants {

    // private flag to enable debug messages
    private boolean DEBUG = false;

    // Session used by the server
    static LibrarySession imapSession_ = null;

    // Localizer and default Localizer
    static Localizer localizer_ = null;
    static Localizer defLocalizer_ = null;

    private String[] args_;
    protected ParameterTable config_;
    private String serverName_; // Server name
    private InetAddress localHost_; // The local address
    private int backlog_; // The backlog for the servet socket
    private SSLServerSocket SSLServerSocket_ = null; // SSL server socket,
    // this object must be of
    // the type
    // javax.net.SSLServerSocket
    // instead of java.net.ServerSocket
    private ServerSocket serverSocket_ = null;
    private int portNum_; // Port
    protected boolean m_LogGC;
    protected static boolean bPerf_ = false;

    /**
     * Hashtable is synchronized because entries are added by the accept thread and removed through
     * removeConnection.
     */
    protected Hashtable connectionTable_ = new Hashtable(); // table of

    // incoming
    // connections

    private ThreadGroup ImapThreadGroup_ = new ThreadGroup("ImapServer");
    private Thread serverSocketThread_; // Thread to process the socket

    // connection
    protected boolean bSSL_; // Indicates whether to start the server with SSL
    private String SSLVersion_; // SSL Version to support
    private String WalletPath_; // SSL Oracle Wallet location
    private String WalletPwd_; // SSL Oracle Wallet Password
    private String reqCiphers_; // Required cipher suites
    private String SSLAuthen_; // SSL Authentication Mode. Can be Anonymous,
    // ServerOnly or ServerClient
    private LibraryService service_; // To obtain LibrarySession objects

    /**
     * The <code>main</code> routine creates an instance of the
     * <code>Imap</code> class and initializes it using the args vector
     * passed as an argument.
     * 
     * @param args
     */
    public static void main(String args[]) throws Exception {

        // Request verbose exception messages
        IfsException.setVerboseMessage(true);

        // Load the parameters table
        ParameterTable pt = new ParameterTable(args, "parameterfile");
        String serviceName = pt.getString("IFS.SERVER.PROTOCOL.IMAP.Service");
        String schemaPassword = pt
                .getString("IFS.SERVER.PROTOCOL.IMAP.SchemaPassword");

        int loglevel = pt.getInteger("loglevel", 6);
        // Get logfile option
        String logfile = pt.getString("logfile", null);

        // The library service is started before the server is created and initialized.
        LibraryService.startService(serviceName, schemaPassword);

        Imap server = new Imap();

        // The log file is opened without append, so each start overwrites the previous log. The
        // writer flushes automatically on println.
        if (logfile != null) {
            FileOutputStream imaplog = new FileOutputStream(logfile);
            PrintWriter logWriter = new PrintWriter(imaplog, true);
            server.initialize("ImapServer", serviceName, schemaPassword, pt,
                    logWriter, loglevel);
        } else {
            server.initialize("ImapServer", serviceName, schemaPassword, pt,
                    null, loglevel);
        }
        server.start();

    }

    /**
     * constructor
     */
    public Imap() throws IfsException {
        serverSocket_ = null;
        SSLServerSocket_ = null;
    }

    /**
     * Initialize the IMAP instance.
     * 
     * @exception Exception
     */
    public void initialize() throws Exception {

        try {
            log(2, "Oracle Internet File System IMAP4 Server: Release "
                    + Versions.getServerVersionString());
            log(2,
                    "Copyright (c) 2000, 2002 Example Vendor. All rights reserved.\n");

            config_ = getParameterTable();

            // check to see if logging the performance statistics
            bPerf_ = config_.getBoolean(
                    "IFS.SERVER.PROTOCOL.IMAP.LogPerf", false);
            // write a message to the log on how we are doing timing stats
            if (bPerf_) {
                log(6,
                        "Performance=" + bPerf_);
            }

            // bSSL_ must be read before the port, because it selects which port key and default
            // apply.
            bSSL_ = config_.getBoolean("IFS.SERVER.PROTOCOL.IMAP.SSLEnabled",
                    false);

            serverName_ = getName();
            log(6, "serverName_=" + serverName_);

            m_LogGC = config_.getBoolean("LogGC", false);

            portNum_ = bSSL_ ? config_.getInteger(
                    "IFS.SERVER.PROTOCOL.IMAP.SSLPort", DEF_SSLPORTNUM)
                    : config_.getInteger(
                            "IFS.SERVER.PROTOCOL.IMAP.Port", DEF_PORTNUM);
            // Port number to use. Defaults to the standard IMAP port
            // (993 with SSL) unless a port number is configured.

            String localHostName = config_.getString(
                    "IFS.SERVER.PROTOCOL.IMAP.LocalHost", null);

            // A null or empty host name leaves localHost_ null. A ServerSocket given a null bind
            // address accepts on all local addresses.
            if (localHostName == null || localHostName.length() == 0) {
                log(6,
                        "Server accepts connections on local addresses ");
                localHost_ = null;
            } else {
                log(6,
                        "Server accepts connections on address: " + localHostName);
                localHost_ = InetAddress.getByName(localHostName);
            }

            // The backlog defaults to 256 and is used for both the plain and the SSL listener.
            backlog_ = config_.getInteger(
                    "IFS.SERVER.PROTOCOL.IMAP.BackLog", DEF_BACKLOG);
            // defLocalizer_ is static and is used by getResourceString, so messages are only
            // localized once initialize has run.
            defLocalizer_ = Localizer.getDefault();
            defLocalizer_
                    .addExtendedResourceBundle("oracle.ifs.protocols.email.resources.EmailResources");
            SSLVersion_ = config_.getString(
                    "IFS.SERVER.PROTOCOL.IMAP.SSLVersion", "Any");
            log(6, "SSLVersion=" + SSLVersion_);
            reqCiphers_ = config_.getString(
                    "IFS.SERVER.PROTOCOL.IMAP.SSLCipherSuite", null);

            // Suport for SSL Authentication
            SSLAuthen_ = config_.getString(
                    "IFS.SERVER.PROTOCOL.IMAP.SSLAuthenticationMode",
                    "ServerOnly");
            log(6, "SSLAuthen=" + SSLAuthen_);

            // Get supplied Wallet Info
            WalletPath_ = config_.getString(
                    "IFS.SERVER.PROTOCOL.IMAP.SSLWalletPath", "");

            // Unlike the wallet path, the password is neither logged nor published.
            WalletPwd_ = config_.getString(
                    "IFS.SERVER.PROTOCOL.IMAP.SSLWalletPwd", "");

            log(6, "WalletPath=" + WalletPath_);

            // Publishing runs only after every published field has been read.
            publishConfigProperty();

        } catch (Exception e) {
            // The failure is logged and then rethrown, so the caller still sees the original
            // exception.
            log(2, "Failed to initialize ImapServer : ", e);
            throw e;
        }

        log(4, serverName_ + " initialized");

    }

    /**
     * publish configuration properties to management infrastructure
     * 
     * @exception Exception
     */
    private void publishConfigProperty() throws Exception {
        AttributeValue av;
        // With no bind address configured, the literal string localHost is published instead of an
        // address.
        if (localHost_ == null) {
           av = AttributeValue.newAttributeValue("localHost");
        }else {
           av = AttributeValue.newAttributeValue(localHost_);
        }
        av.setName("Host Name");
        handlePropertyChangeRequest(av);
        av = AttributeValue.newAttributeValue(portNum_);
        av.setName("Port");
        handlePropertyChangeRequest(av);
        av = AttributeValue.newAttributeValue(backlog_);
        av.setName("BackLog");
        handlePropertyChangeRequest(av);
        av = AttributeValue.newAttributeValue(bSSL_);
        av.setName("SSL Enabled");
        handlePropertyChangeRequest(av);
        av = AttributeValue.newAttributeValue(SSLVersion_);
        av.setName("SSL Version");
        handlePropertyChangeRequest(av);
        av = AttributeValue.newAttributeValue(reqCiphers_);
        av.setName("SSL Cipher Suite");
        handlePropertyChangeRequest(av);
        av = AttributeValue.newAttributeValue(SSLAuthen_);
        av.setName("SSL Authentication Mode");
        handlePropertyChangeRequest(av);
        av = AttributeValue.newAttributeValue(WalletPath_);
        av.setName("Oracle Wallet Path");
        handlePropertyChangeRequest(av);
    }

    /**
     * isPropertyReadonly -- all properties for this server shall be read only.
     * 
     * @param name
     * @return boolean <code>true</code> if the given property is read-only
     *         <code>false</code> otherwise
     */
    public boolean isPropertyReadonly(String name) throws IfsException {

        // The superclass result is discarded, although any exception it throws still propagates.
        // Every property of this server reports read-only.
        super.isPropertyReadonly(name);

        return true;
    }

    /**
     * <code>handlePropertyChangeRequest</code> handles property change request
     * for the server. Published AttributeValue items are passed to the
     * superclass.
     * 
     * @Param av AttributeValue
     */
    protected void handlePropertyChangeRequest(AttributeValue av)
            throws Exception {

        super.handlePropertyChangeRequest(av);

    }

    /**
     * preRun
     * 
     * @throws Exception
     */
    public void preRun() throws Exception {
        // Create session
        logGC("Connection:[anonymous]: Bef: ");
        // The session and localizer are set up before the server socket opens, so the shared
        // statics are ready before any connection thread starts.
        imapSession_ = connectSession();
        logGC("Connection:[anonymous]: Aft: ");

        localizer_ = imapSession_.getLocalizer();

        service_ = getService();
        // The socket is opened last in preRun, after service_ is assigned, so accepted connections
        // can already obtain sessions through getLibraryService.
        openServerSocket();
        log(2, serverName_ + " is started");
        log(2, serverName_
                + " is accepting connections on port " + portNum_);

    }

    /**
     * run
     */
    public void run() {
        // Any Throwable from one pass is logged and the loop continues, so a single failing pass
        // does not end the server.
        while (!stopRequested()) {
            try {
                // Do not halt on errors.

                handleRequests();
                processEvents();

                waitServer();

            } catch (Throwable t) {
                log(2, t);
            }
        }
    }

    /**
     * The <code>postRun</code> method is called as the IfsServer is halting
     */
    public void postRun() {
        log(4, serverName_ + " is exiting ");
        try {
            // The listener is closed first so no new connections arrive while client sockets are
            // closed. The library session is disconnected last.
            closeServerSocket();
            closeSockets();
            disconnectSession();
        } catch (Exception e) {
            log(2, "Error on exiting : ", e);
        }
        log(2, serverName_ + " halted.");
    }

    /**
     * The <code>openServerSocket</code> method creates either a an
     * <code>SSLServerSocket</code> or a java.net.ServerSocket depending on the
     * value of the boolean <code>bSSL</code> SSL enabled flag.
     */
    private void openServerSocket() throws Exception {

        if (bSSL_) {
            // Wallet info used in createSSLServerSocket
            if (DEBUG)
                log(4, "Opening SSL server socket");
            SSLServerSocket_ = createSSLServerSocket(config_);
        } else // Create a ServerSocket
        {
            if (DEBUG)
                log(4, "Opening server socket");
            serverSocket_ = new ServerSocket(portNum_, backlog_, localHost_);
        }

        // Create the thread that will manage the socket
        synchronized (ImapThreadGroup_) {
            serverSocketThread_ = new Thread(ImapThreadGroup_,
                    "ServerSocketThread") {
                public void run() {
                    runServerSocket();
                }
            };
        }
        // The accept thread runs at the server's priority, and each connection thread is given the
        // same priority.
        serverSocketThread_.setPriority(getPriority());
        serverSocketThread_.start();
    }

    /**
     * Called by the server socket thread to process requests.
     */
    final void runServerSocket() {
        // accept() blocks, so a stop request is only noticed once accept returns or throws. The
        // SocketException and InterruptedIOException raised by a closing listener are ignored so
        // the loop can simply exit.
        while (!stopRequested()) {
            Socket newSocket = null;
            try {
                if ((serverSocket_ != null) || (SSLServerSocket_ != null)) {

                    if (bSSL_)
                        newSocket = SSLServerSocket_.accept();
                    else
                        newSocket = serverSocket_.accept();
                    // A socket accepted after a stop request is closed at once rather than handed
                    // to a new connection thread.
                    if (!this.stopRequested()) {
                        synchronized (ImapThreadGroup_) {
                            ImapConnection connection = new ImapConnection(
                                    ImapThreadGroup_, "SocketRunner",
                                    newSocket, this);
                            if (DEBUG)
                                log(6, "Incomming connection: "
                                        + newSocket.toString());
                            connection.setPriority(getPriority());
                            // The table is keyed by the client socket so that removeConnection and
                            // closeSockets can find the ImapConnection for it.
                            connectionTable_.put(newSocket, connection);
                            connection.start();
                        }
                    } else {
                        // close out the new socket. We are going away.
                        newSocket.close();
                    }
                }
            } catch (SocketException socketException) {
                // Silently handle this error
            } catch (InterruptedIOException interruptedIoException) {
                // Silently handle this error
            } catch (IOException ioException) {
                // Other I/O errors are logged and the loop keeps accepting.
                log(2, ioException);
            } catch (Exception genericException) {
                log(2, genericException);
            }
        }
    }

    /**
     * The <code>closeServerSocket</code> method closes out the server socket.
     */
    private void closeServerSocket() {
        if (serverSocket_ != null || SSLServerSocket_ != null) {
            log(4, "Requesting server socket to close");
            try {
                if (serverSocket_ != null) {
                    // Any failure of the ping is ignored; the join below still limits the wait to
                    // five seconds.
                    SocketUtilities.pingServerSocket(serverSocket_);
                } else {
                    SocketUtilities.pingServerSocket(SSLServerSocket_);
                }
            } catch (Exception ignore) {
            }
        }
        try {
            serverSocketThread_.join(5000);
        } catch (Exception ig) {
        }
        // If the accept thread is still alive after five seconds it is forced to stop with
        // Thread.stop.
        if (serverSocketThread_.isAlive()) {
            log(4, "Forcing server socket to stop");
            try {
                serverSocketThread_.stop();
            } catch (Exception e) {
            } finally {
                serverSocketThread_ = null;
            }
        }
        // The socket closed is the one matching bSSL_. Both fields are cleared afterwards, so a
        // later call skips this block.
        if (serverSocket_ != null || SSLServerSocket_ != null) {
            log(4, "Forcing server socket to close");
            try {
                if (bSSL_)
                    SSLServerSocket_.close();
                else
                    serverSocket_.close();
            } catch (Exception ioException) {
            } finally {
                serverSocket_ = null;
                SSLServerSocket_ = null;
            }
        }
    }

    /**
     * The <code>closeSockets</code> method closes out all open client
     * connections.
     */
    private void closeSockets() {
        log(4, "Closing connections");

        // Each connection gets shutdown(), up to five seconds to end, and then Thread.stop. With n
        // open connections the wait can therefore reach n times five seconds. An exception on one
        // entry is swallowed so the remaining connections are still closed.
        Enumeration enumeration = connectionTable_.keys();
        while (enumeration.hasMoreElements()) {
            try {
                Socket socket = (Socket) enumeration.nextElement();
                ImapConnection imapConn = (ImapConnection) connectionTable_
                        .get(socket);
                imapConn.shutdown();
                try {
                    imapConn.join(5000);
                } catch (Exception ig) {
                }
                if (imapConn.isAlive()) {
                    log(4, "Forcing thread to stop");
                    try {
                        imapConn.stop();
                    } catch (Exception ig) {
                    }
                }
            } catch (Exception e) {
                // do nothing, socket probably closed.
            }
        }
        // The table is emptied only after every entry has been visited.
        connectionTable_.clear();
    }

    /**
     * Create a secure server socket. The configuration information is used
     * to determine the protocol version, the authentication mode and the
     * cipher suites to use during the SSL connection.
     */
    private SSLServerSocket createSSLServerSocket(ParameterTable config)
            throws IfsException, SSLException, IOException {
        Properties prop = System.getProperties();
        prop
                .put(
                        "SSLServerSocketFactoryImplClass",
                        "oracle.security.ssl.OracleSSLServerSocketFactoryImpl");
        // The system property is set before getDefault() so that the cast on this line holds; any
        // other default factory type would throw a ClassCastException here.
        OracleSSLServerSocketFactory SSLSvrSocketFactory = (OracleSSLServerSocketFactory) SSLServerSocketFactory
                .getDefault();

        // Configure the SSL protocol version
        if (SSLVersion_.equalsIgnoreCase("Any"))
            SSLSvrSocketFactory.setSSLProtocolVersion(0);
        else if (SSLVersion_.equals("3.0"))
            SSLSvrSocketFactory.setSSLProtocolVersion(768);
        else {
            throw new IfsException(74017,
                    new Object[] { new String(
                            "IFS.SERVER.PROTOCOL.IMAP.SSLVersion") });
        }

        // Configure the Authentication mode and credentials
        if (SSLAuthen_.equalsIgnoreCase("ServerOnly")
                || SSLAuthen_.equalsIgnoreCase("ServerClient")) {
            // If user has supplied Wallet settings valuate the Wallet
            if ((WalletPath_ == null || WalletPath_.length() == 0)
                    || (WalletPwd_ == null || WalletPwd_.length() == 0)) {
                throw new IfsException(74017,
                        new Object[] { new String("Wallet") });
            }

            // Configure the server credential for authentication
            OracleSSLCredential SSLCredObj = new OracleSSLCredential();
            // Set the wallet location and password
            SSLCredObj.setWallet(WalletPath_, WalletPwd_);
            SSLSvrSocketFactory.setSSLCredentials(SSLCredObj);
        } else if (SSLAuthen_.equalsIgnoreCase("Anonymous"))
            // Telling Security API not to load any user credential
            SSLSvrSocketFactory.setSSLCredentials(null);
        else {
            throw new IfsException(74017,
                    new Object[] { new String(
                            "IFS.SERVER.PROTOCOL.IMAP.SSLAuthenticationMode") });
        }

        // The SSL socket binds exactly like the plain one, to the same port, backlog and optional
        // address.
        SSLServerSocket sslServerSocket = (SSLServerSocket) SSLSvrSocketFactory
                .createServerSocket(portNum_, backlog_, localHost_);

        String[] ciphers;
        // Set cipher suites
        if (reqCiphers_ == null || reqCiphers_.length() == 0) {
            // if user didn't set property, keep the suites enabled by default
            ciphers = sslServerSocket.getEnabledCipherSuites();
        } else {
            // get the list of prop
            ciphers = ParameterTable.parseTokenList(reqCiphers_);
        }

        if (isLogged(6)) {
            for (int i = 0; i < ciphers.length; i++) {
                log(6, "cipher=" + ciphers[i]);
            }
        }
        // An empty or missing cipher property keeps the default suites. Otherwise the parsed
        // list is used as given, and JSSE rejects names the socket does not support with
        // IllegalArgumentException.
        sslServerSocket.setEnabledCipherSuites(ciphers);

        // UseClientMode determines whether secure socket is in client mode or
        // in server mode
        sslServerSocket.setUseClientMode(false);

        // Only ServerClient reaches the else branch, because unknown modes were already rejected
        // above. So client authentication is required only in ServerClient mode.
        if (SSLAuthen_.equalsIgnoreCase("ServerOnly")
                || SSLAuthen_.equalsIgnoreCase("Anonymous")) {
            log(6, "Set NeddClientAuth to false");
            // NeedClientAuth specifies that client needs to authenticate
            // itself or not
            sslServerSocket.setNeedClientAuth(false);
        } else {
            // Require the client to authenticate itself
            sslServerSocket.setNeedClientAuth(true);
        }

        return sslServerSocket;
    }

    /**
     * Removes a connection from the table of incoming connections.
     */
    public void removeConnection(Socket connSocket) {
        if (DEBUG)
            log(6, "RemoveConnection: " + connSocket.toString());
        // Removing a socket that is not in the table does nothing.
        connectionTable_.remove(connSocket);
    }

    /**
     * Returns a localized error message string from the iFS exception
     * 
     * @param e -
     *            the <code>IfsException</code>
     * @return a <code>String</code> representation of the exception.
     */

    static String getResourceString(IfsException e) {
        String rstr = e.getLocalizedMessage(defLocalizer_);
        // strip off the iFS-xxxxx prefix for non wrapped exceptions
        if (rstr.startsWith("IFS-"))
            rstr = rstr.substring(10);
        return rstr;
    }

    /**
     * <code>getLibraryService</code> returns the LibraryService object
     * associated with the server
     * 
     * @return a <code>LibraryService</code> object
     */

    protected LibraryService getLibraryService() {
        return service_;
    }

    /**
     * <code>logGC</code> method for invoking the garbage collector and logging
     * actual memory info.
     * 
     * @param context -
     *            a <code>String</code>
     *  
     */

    protected void logGC(String context) {
        // The garbage collector is invoked only when LogGC is enabled; otherwise this method does
        // nothing.
        if (m_LogGC) {
            Runtime runtime = Runtime.getRuntime();
            // The collector runs first so the figures reflect a collected heap. For example, a
            // total of 64 MB with 40 MB free is logged as Used= 24 MB, in bytes.
            runtime.gc();
            String s = context + ":Total= " + runtime.totalMemory()
                    + ";Free= " + runtime.freeMemory() + ";Used= "
                    + (runtime.totalMemory() - runtime.freeMemory());
            log(2, s);
        }
    }

}
