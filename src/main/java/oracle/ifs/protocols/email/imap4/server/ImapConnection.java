package oracle.ifs.protocols.email.imap4.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.Socket;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Vector;

import oracle.ifs.beans.DirectoryUser;
import oracle.ifs.beans.LibraryService;
import oracle.ifs.beans.LibrarySession;
import oracle.ifs.common.CleartextCredential;
import oracle.ifs.common.ConnectOptions;
import oracle.ifs.common.IfsException;
import oracle.ifs.common.ParameterTable;
import oracle.ifs.protocols.email.parser.ParserAddressList;
import oracle.ifs.protocols.email.smtp.RFC822Address;

public class ImapConnection extends Thread implements ImapConstants
{
  /**
   * Turned on in the constructor when the server logs level 6.
   */
  private boolean DEBUG = false;
  private static boolean PERF = false;

  Socket theConnection_;
  PrintWriter os_ = null;
  BufferedReader is_ = null;

  ImapMailbox mailbox_;

  ImapMailList mailList_;
  boolean expungeDone_;
  boolean needStatus_;

  boolean uidFlag_;

  ImapUser userInfo_;
  DirectoryUser dirUser_ = null;
  String user_;
  String pwd_;
  String server_;

  LibrarySession session_ = null;

  int maxLiteral_;
  Vector subscriptionList_;

  int state_;
  int conId_;

  private int permissions_;
  private ImapTimer logoutTimer_;

  private ParameterTable config_;
  private boolean shutdown_ = false;

  private static int unique_ = 0;
  private static Vector connectionList_;

  void printDebug(String msg)
  {
    imap_.log(6, "[ImapConnection] "+msg);
  }

  static Enumeration getConnectionElements()
  {
    return connectionList_.elements();
  }

  static final int NON_AUTH_STATE = 0;
  static final int AUTH_STATE     = 1;
  static final int SELECTED_STATE = 2;
  static final int LOGOUT_STATE   = 3;

  protected Imap imap_;

  static
  {
    // Read once at class load; later changes to Imap.bPerf_ are not seen.
    if (Imap.bPerf_)
    {
      PERF = true;
    }

    connectionList_ = new Vector();
  }

  ImapConnection(ThreadGroup group, String name, Socket theConnection, Imap imap)
    throws Exception
  {
    super(group, name);
    Class eventClass;
    Object[] eventArgs;
    Class[] eventParams;
    Method eventMethod = null;

    imap_ = imap;
    if( imap_.isLogged(6))
    {
      DEBUG = true;
    }
    if (DEBUG) printDebug("Instantiating ImapConnection");

    eventParams = new Class[0];
    eventArgs = new Object[0];

    try
    {
      // timerEvent is looked up by name with no parameters and invoked by ImapTimer. Renaming it,
      // changing its signature or making it non-public makes this lookup fail and the constructor
      // throw.
      eventClass = Class.forName("oracle.ifs.protocols.email.imap4.server.ImapConnection");
      eventMethod = eventClass.getMethod("timerEvent", eventParams);
    }
    catch (Exception e)
    {
      imap_.log(2, "Imap connection initialization failed!",e);
      throw e;
    }

    config_ = imap_.config_;

    theConnection_ = theConnection;
    state_ = NON_AUTH_STATE;
    mailbox_ = null;
    user_ = null;
    pwd_ = null;
    server_ = config_.getString("server");
    permissions_ = 0;

    needStatus_ = false;

    uidFlag_ = false;

    // Ids start at 1 and rise by one per connection.
    conId_ = ++unique_;

    logoutTimer_ = new ImapTimer(this, eventMethod, eventArgs);

    subscriptionList_ = null;

    logoutTimer_.setDelay(config_.getInteger(CFG_TIMEOUT, DEF_TIMEOUT));
    maxLiteral_ = config_.getInteger(CFG_MAXLITERAL, DEF_MAXLITERAL);

    //
    // Add this connection to our list of active connections.
    //
    connectionList_.addElement(this);

    try
    {
      // ISO8859_1 maps each byte to exactly one char and back, so literal bodies pass through
      // unchanged and char counts equal byte counts.
      is_ = new BufferedReader(new InputStreamReader(theConnection_.getInputStream(), "ISO8859_1"));
      os_ = new PrintWriter(new OutputStreamWriter(theConnection_.getOutputStream(), "ISO8859_1"));
    }
    catch (Exception e)
    {
      imap_.log(2, "Imap connection initialization failed!",e);
      throw e;
    }

    imap_.log(4, "Imap Service Ready");
    // The greeting is written from the constructor, before the thread starts reading commands.
    sendAsIs("* OK IMAP4rev1 Service Ready\r\n");
  }

  void serverConnect(String user, String pwd) throws IfsException
  {
    LibraryService lsv;
    ConnectOptions co;
    CleartextCredential cred;

    lsv = imap_.getLibraryService();

    //
    // Connect to repository.
    //
    cred = new CleartextCredential(user,pwd);
    co = new ConnectOptions();
    co.setApplicationName(imap_.getName());
    imap_.logGC("Connection:["+user+"]: Bef: ");
    session_ = lsv.connect(cred, co);
    user_ = user;
    pwd_ = pwd;
    imap_.logGC("Connection:["+user+"]: Aft: ");

    dirUser_ = session_.getDirectoryUser();

    //
    // Instantiate the User Information object
    //
    userInfo_ = new ImapUser(session_, imap_);
  }

  void setMailbox(ImapMailbox mailbox, LibrarySession lSession)
  throws SQLException, IOException,java.lang.ClassNotFoundException, Exception, IfsException
  {
    setMailbox(mailbox, true, lSession);
  }

  /**
   * Order matters: detach from the old mailbox and destroy its list before attaching to the new
   * one. A null mailbox leaves zero permissions and AUTH_STATE.
   */
  protected void setMailbox(ImapMailbox mailbox, boolean writeEnabled, LibrarySession lSession)
  throws SQLException, IOException,java.lang.ClassNotFoundException, Exception, IfsException
  {
    if (DEBUG) printDebug("Re/set Mailbox for Connection: "+theConnection_.getInetAddress());
    //
    // Destroy the previous the maillist
    //
    if (mailbox_ != null)
    {
      //
      // If there was a previous mailbox, tell it that we are
      // disconnecting.
      //
      mailbox_.removeConnection(this, lSession);
    }
    if (mailList_ != null)
    {
      mailList_.destroy(lSession);
      mailList_ = null;
    }

    if (mailbox == null)
    {
      permissions_ = 0;
    }
    else
    {
      //
      // Get the permissions for the new resource.
      //
      permissions_ = mailbox.getPerms(dirUser_);
    }
    if ((permissions_ & ImapMailbox.READ_PERM)==0)
    {
    }

    mailbox_ = mailbox;

    // Clearing 0xd4 removes bits 0x80, 0x40, 0x10 and 0x04, so full permissions 0xff become 0x2b.
    if (writeEnabled == false)
    {
      // Strip the modifying permission bits for a read-only selection
      permissions_ &= ~ImapMailbox.WRITE_PERM;
    }

    if (mailbox_ != null)
    {
      //
      // If we are now selecting a mailbox, tell it that
      // we are connected.
      //
      mailbox_.addConnection(this);
      // Each connection works on its own clone, so sequence numbers stay stable until doStatus
      // takes a fresh clone.
      mailList_ = mailbox_.mailListClone();
      state_ = SELECTED_STATE;
    }
    else
    {
      state_ = AUTH_STATE;
    }

    needStatus_ = false;
    expungeDone_ = false;
  }

  public void run()
  {
    ImapCommand command = null;
    Thread cmdThread = null;
    Thread logoutThread = null;

    boolean commit = false;

    if (DEBUG) printDebug("ImapConnection is running");

    if (theConnection_ == null)
    {
      if (DEBUG) printDebug("theConnection is null - return");
      return;
    }
    try
    {
      imap_.log(4, "Incoming connection from " +theConnection_.getInetAddress());

      try
      {
        state_ = NON_AUTH_STATE;

        //
        // Loop until we get a logout command from the client.
        //
        while (true)
        {
          //
          // Read the next command from the client
          //
          command = ImapCommand.getCommand(new ImapTokenize(this), this);

          //
          // If we get a logout command, exit
          //
          if (command.logoutCmd)
          {
            // Logout leaves the loop before a thread is made. doLogout below answers it, and its
            // failures are ignored.
            break;
          }

          if (DEBUG) printDebug("Instantiate thread : Cmd " + command.tag);
          cmdThread = new Thread(command,"Cmd"+command.tag);
          if (command.logoutCmd)
          {
            logoutThread = cmdThread;
          }
          if (command.resetLogoutTimer)
          {
            // Re-arms the idle timer with the configured timeout for commands that ask for it.
            logoutTimer_.setDelay(config_.getInteger(CFG_TIMEOUT, DEF_TIMEOUT));
          }
          if (DEBUG) printDebug("Start thread : Cmd " + command.tag);
          cmdThread.start();
          // Each command runs in its own thread but is joined at once, so commands from one client
          // never overlap.
          cmdThread.join();
          if (DEBUG) printDebug("End thread : Cmd " + command.tag);
        }

        try
        {
          doLogout(session_ ,command.tag);
        }
        catch (Exception e)
        {
        }
      }
      catch (IOException e)
      {
        imap_.log(4, e);
      }
      catch (InterruptedException e)
      {
      }
      catch (Throwable t)
      {
        imap_.log(4, t);
      }

      logoutTimer_.destroy();
      cmdThread = null;

      try
      {
        if (session_ != null)
        {
          session_.disconnect();
          session_ = null;
        }
        if (DEBUG) imap_.log(6, "Closing the ports");
        os_.close();
        is_.close();
        theConnection_.close();
      }
      catch (Exception e)
      {
        if (DEBUG) imap_.log(6, e);
      }
      if (user_ != null)
      {
        user_ = null;
      }
    }
    catch (Throwable t)
    {
      imap_.log(4, t);
    }
    finally
    {
      //
      // Remove ourselves from the list of active connections in this
      //  Imap server.
      //
      connectionList_.removeElement(this);
      imap_.removeConnection(theConnection_);
      theConnection_ = null;
    }

    if (DEBUG)
    {
      printDebug("Finishing ImapConnection");
    }
  }

  /**
   * Reports expunges using numbers that shift as each message is removed, and i-- revisits the
   * slot the next message moved into. With four messages where 2 and 3 are expunged, the client
   * receives "* 2 EXPUNGE" twice.
   */
  void doStatus(boolean necessary, LibrarySession lSession) throws IOException, IfsException, ClassNotFoundException, SQLException, Exception
  {
    int i;

    if (expungeDone_)
    {
      ImapMessage curMessage;

      expungeDone_ = false;
      needStatus_ = true;

      for (i = 0; i < mailList_.size(); i++)
      {
        curMessage = (ImapMessage) mailList_.elementAt(i);

        if (curMessage.expunged_)
        {
          sendAsIs("* " + (i + 1) + " EXPUNGE\r\n");
          mailList_.removeMessage(curMessage,lSession);
          i--;
        }
      }
    }

    // Replaces the snapshot with a fresh clone so messages added to the mailbox since the last
    // refresh count in EXISTS.
    if ((mailList_ != null) && (mailbox_ != null))
    {
      mailList_.destroy(lSession);
      mailList_ = mailbox_.mailListClone();
    }

    if (mailbox_ != null)
    {
      // EXISTS and RECENT go out when the caller requires them or after expunges were reported.
      if (necessary || needStatus_)
      {
        sendAsIs("* " + messageCount() + " EXISTS\r\n");
        sendAsIs("* " + recentCount() + " RECENT\r\n");
        needStatus_ = false;
      }
    }
  }

  int messageCount()
  {
    int retVal;

    retVal = (mailList_ == null) ? 0 : mailList_.size();
    if (DEBUG) printDebug("Connection:"+theConnection_.getInetAddress()+"Message count:"+retVal);
    return(retVal);
  }

  /**
   * Counting has side effects. A recent message is claimed by the first connection that counts it
   * and its recent flag is cleared. After that, only the claiming connection keeps counting it.
   * mailList_ must be non-null here.
   */
  int recentCount()
  {
    int result = 0;
    ImapMessage message;

    Enumeration e = mailList_.elements();
    while (e.hasMoreElements())
    {
      message = (ImapMessage)e.nextElement();

      if (message.getFlagRecent() && (message.recentConnection_ == null))
      {
        result++;
        message.recentConnection_ = this;
        message.setFlagRecent(false);
      }
      else if (this.equals(message.recentConnection_))
      {
        result++;
        message.setFlagRecent(false);
      }
    }
    if (DEBUG) printDebug("Connection:"+theConnection_.getInetAddress()+"Recent Message count:"+result);
    return result;
  }

  int unseenCount()
  {
    int result;

    result = (mailbox_==null) ? 0 : mailbox_.unseenCount();
    if (DEBUG) printDebug("Connection:"+theConnection_.getInetAddress()+"Recent Message count:"+result);
    return result;
  }

  /**
   * Add a message to the mail list.
   * @param message The message to add.
   */
  public void addMessage(ImapMessage message)
  {
    if (mailList_ != null)
    {
      mailList_.addMessage(message);
    }
  }

  /**
   * Check to see if this logged in user has any of the specified
   * permissions on the currently selected mailbox.  True indicates
   * that at least one of the requested permissions has been granted.
   * @param requestedPerms The permissions requested as a bitmap.
   */
  boolean checkPerms(int requestedPerms)
  {
    // True if any requested bit is granted, so asking for 0 is always false.
    boolean retVal = (permissions_ & requestedPerms) != 0;
    if (DEBUG) printDebug("checkPerms : "+retVal);
    return(retVal);
  }

  /**
   * BYE is sent before the streams close. shutdown_ makes the reader thread's resulting I/O error
   * return quietly.
   */
  public void shutdown()
  {
    String msg = "* BYE IMAP4 Server is shutting down\r\n";

    sendAsIs(msg);
    try
    {
      imap_.log(4, "Server is shutting down. Closing socket: " + theConnection_.toString());
      shutdown_ = true;
      if (session_ != null)
      {
        session_.disconnect();
        session_ = null;
      }
      os_.close();
      is_.close();
      theConnection_.close();
    }
    catch (IfsException e)
    {
      if (DEBUG) imap_.log(6, e);
    }
    catch (IOException e)
    {
      if (DEBUG) imap_.log(6, e);
    }
    imap_.log(4, "ImapConnection shutdown complete");
  }

  /**
   * Logout the user.
   * @param session The library session to end.  If this param is null
   *                and a user is logged in, a new session is connected
   *                for that user and then ended.
   * @param ctag    The command tag of the command to insert into
   *                the response.
   */
  public void doLogout(LibrarySession session,String ctag)
        throws ClassNotFoundException,IfsException, SQLException,Exception, IOException
  {
    boolean commit = false;
    if (DEBUG) printDebug("Logout - ctag="+ctag);
    state_ = LOGOUT_STATE;

    try
    {
      // With no session but a remembered user, the stored credentials open a session only so the
      // mailbox can be released before logging out.
      if (session == null)
      {
        if (user_ != null)
        {
          if (DEBUG) printDebug("Session is null and the user is "+user_);
          serverConnect(user_, pwd_);
          session = session_;
        }
      }

      //
      // If there is a session in this connection then end it.
      //
      if (session != null)
      {
        setMailbox(null,session);
        commit = true;
      }

    }
    catch (IfsException e)
    {
      if (DEBUG) imap_.log(6, e);
    }
    catch (Exception e)
    {
      if (DEBUG) imap_.log(6, e);
    }
    finally
    {
      if (session != null)
      {
        imap_.logGC("Disconnect:["+ctag+"]: Bef: ");
        session.disconnect();
        imap_.logGC("Disconnect:["+ctag+"]: Aft: ");
        session = null;
      }
    }

    /*
     * This is sent even if the mailbox clean up above failed.
     */
    sendAsIs("* BYE IMAP4rev1 Server logging out\r\n");
    sendAsIs(ctag + " OK LOGOUT completed\r\n");
  }

  /**
   * Logout the user.  Called by the logout timer when the client
   * connection has timed out.
   */
  public void timerEvent()
  {
    boolean commit = false;
    LibrarySession session = null;

    if (DEBUG) printDebug("TimerEvent logout");

    try
    {
      if (user_ != null)
      {
        session = session_;
        doLogout(session,"");
        // The session is ended; closing the socket ends the reader thread, which releases the rest.
        session_ = null;
        theConnection_.close();
      }
      commit = true;

    }
    catch (Exception e)
    {
      imap_.log(6, e);
    }
    finally
    {
      try
      {
        if (session != null)
        {
          imap_.logGC("Disconnect:[ Timer ]: Bef: ");
          session.disconnect();
          session = null;
          imap_.logGC("Disconnect:[ Timer ]: Aft: ");
        }
      }
      catch (IfsException e)
      {
      }
    }
  }

  PrintWriter getOutputStream()
  {
    return(os_);
  }

  /**
   * Read a line from the client as a string.
   */
  String read()
    throws IOException
  {
    // End of stream returns null from readLine. After shutdown(), I/O errors are swallowed and ""
    // is returned instead.
    String result = "";
    try
    {
      result = is_.readLine();
      if (DEBUG) imap_.log(8, "[ImapConnection] CLIENT:"+result);
    }
    catch (IOException e)
    {
      if (shutdown_ == false)
      {
        throw e;
      }
    }
    return(result);
  }

  /**
   * Send a sequence of tokens to the client, followed by CRLF.
   */
  synchronized void send(ImapTokenize tokenList, boolean uidFlag)
  {
    tokenList.print(this, uidFlag);
    sendAsIs("\r\n");
  }

  /**
   * Send the specified input stream holder to the client using literal notation.
   */
  synchronized void send(InputStreamHolder str)
  {
    int len = 0;

    byte[] byteArr = new byte[1024];
    InputStream inputStream;

    inputStream = str.is();

    try
    {
      sendAsIs("{" + str.size() + "}\r\n");

      while ((len = inputStream.read(byteArr)) >= 0)
      {
        sendAsIs(new String(byteArr, 0, len, "ISO8859_1"));
      }
    }
    catch (IOException e)
    {
    }
  }

  /**
   * Send the specified InputStream to the len using literal notation.
   */
  synchronized void send(InputStream str)
  {
    int len = 0;
    byte[] byteArr = new byte[1024];
    InputStream inputStream;

    inputStream = str;

    try
    {
      // The stream is read to its end first, so the literal announces all of its bytes.
      byte[] content = inputStream.readAllBytes();
      sendAsIs("{" + content.length + "}\r\n");
      inputStream = new java.io.ByteArrayInputStream(content);

      while ((len = inputStream.read(byteArr)) >= 0)
      {
        sendAsIs(new String(byteArr, 0, len, "ISO8859_1"));
      }
    }
    catch (IOException e)
    {
    }
  }

  /**
   * Send the specified token to the client.
   */
  synchronized void send(ImapToken token)
  {
    sendAsIs(token.string_);
  }

  /**
   * Send the specified String to the client.
   */
  synchronized void send(String str)
  {
    if (str == null)
    {
      sendAsIs(str);
    }
    else if ((str.indexOf('\n') != -1) || (str.indexOf('"') != -1) || (str.indexOf('\\') != -1))
    {
      sendAsIs("{" + str.length() +  "}\r\n");
      sendAsIs(str);
    }
    else
    {
      sendAsIs("\"" + str + "\"");
    }
  }

  /**
   * Send the specified Integer to the client.
   */
  synchronized void send(Integer integer)
  {
    sendAsIs(integer.toString());
  }

  /**
   * send a number to the client
   * @param longvalue to send to the client
   */
  synchronized void send(Long longvalue)
  {
    sendAsIs(longvalue.toString());
  }

  /**
   * Send the specified body part to the client.
   */
  synchronized void send(ImapBodyPart bodyPart)
  {
    sendAsIs("(");

    bodyPart.getStructure().print(this, false);

    sendAsIs(")");
  }

  /**
   * null, an empty list, or a list where no address parses each produce NIL. Unparsable entries
   * are logged and skipped.
   */
  synchronized void send(ParserAddressList list)
  {
    boolean firstAddr;
    firstAddr = true;

    if( list == null)
    {
      sendAsIs( null );
      return;
    }

    final int size = list.size();

    if (size == 0)
    {
      sendAsIs(null);
    }
    else
    {
      RFC822Address add = null;
      for (int i=0;i<list.size();i++)
      {
        try
        {
          add = new RFC822Address ((String) list.elementAt(i));
          if (DEBUG) printDebug("imapAddress="+add.imapAddress());
          if(firstAddr)
          {
            firstAddr = false;
            sendAsIs("(");
          }
          sendAsIs(add.imapAddress());
        }
        catch(Throwable t)
        {
          imap_.log(6, t.toString() + " : " + list.elementAt(i));
          continue;
        }
      }

      sendAsIs(firstAddr ? null : ")");
    }
  }

  /**
   * The single write path: null becomes NIL and every call flushes. Holding the object lock keeps
   * output from command threads, the timer and shutdown from interleaving within one call.
   */
  synchronized void sendAsIs(String str)
  {
    if (str == null)
    {
      str = "NIL";
    }
    if (DEBUG) imap_.log(8, "[ImapConnection] SERVER:"+str);
    os_.print(str);
    os_.flush();
  }

  /**
   * Always leaves subscriptionList_ non-null; errors and empty lists give an empty Vector.
   */
  public void loadSubscriptionList()
  {
    String [] SBuffer;

    SBuffer = null;
    
    if (DEBUG) printDebug("Load SubscriptionList");
    try
    {
      SBuffer = userInfo_.getSubscriptionList();
    }
    catch(IfsException e)
    {
      subscriptionList_ = new Vector();
    }

    if ((SBuffer != null)&& (SBuffer.length > 0))
    {
      subscriptionList_ = new Vector();
      for (int i = 0; i < SBuffer.length; i++)
      {
        if (DEBUG) printDebug("listsub="+SBuffer[i]);
        subscriptionList_.addElement(SBuffer[i]);
      }
    }
    else
    {
      subscriptionList_ = new Vector();
    }
  }

  /**
   * Save the current subscription list
   * @param Sub the subscription list to set
   */
  public void saveSubscriptionList(Vector Sub)
         throws IfsException
  {
    try
    {
      userInfo_.setSubscriptionList(Sub);
    }
    catch(IfsException e)
    {
      throw e;
    }
  }
  
}
