package oracle.ifs.protocols.email.imap4.server;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

import oracle.ifs.beans.LibrarySession;
import oracle.ifs.common.IfsException;

/**
 * This class introduces the concept of an Imap client command and details
 * about the Imap commands implemented during the IMAP session.
 */
class ImapCommand implements Runnable, ImapConstants {
    private boolean DEBUG = false;

    /**
     * A tag is associated with each command sent in an IMAP Connection. It is
     * sent as part of the response I.e * OTAG42 OK completion-message
     */
    String tag;

    /**
     * The command name, sent back as part of the response.
     */
    String commandString = null;
    ImapConnection connection;
    boolean uidFlag; // indicates to the command if
	        // results should return UID
	        // instead of sequence number ok should be prepended
    boolean logoutCmd;

    /**
     * Indicates if the logout timer has to be reinitialised or not.
     */
    boolean resetLogoutTimer;
    protected String statusString = "";
    private static Hashtable commandHash;
    /**
     * perfCommand is this command's own text for timing. It is set while parsing and read when the
     * command finishes running.
     */
    String perfCommand;

    static final int NONESUCH = 0;

    static final int CAPABILITY = 1;

    static final int LOGOUT = 2;

    static final int NOOP = 3;

    static final int APPEND = 4;

    static final int CREATE = 5;

    static final int DELETE = 6;

    static final int EXAMINE = 7;

    static final int LIST = 8;

    static final int LSUB = 9;

    static final int RENAME = 10;

    static final int SELECT = 11;

    static final int STATUS = 12;

    static final int SUBSCRIBE = 13;

    static final int UNSUBSCRIBE = 14;

    static final int LOGIN = 15;

    static final int AUTHENTICATE = 16;

    static final int CHECK = 17;

    static final int CLOSE = 18;

    static final int EXPUNGE = 19;

    static final int COPY = 20;

    static final int FETCH = 21;

    static final int STORE = 22;

    static final int UID = 23;

    static final int SEARCH = 24;
    private Imap imap_;

    private long ctime0;

    private long ctime1;

    private long ctime2;

    private long ctime3;

    private long ctime4;

    private long ctime5;

    private long ctime6;

    private long ctime7;

    private long ctime8;

    private long ctime9;

    private long ctime10;

    private long ctime11;
    
    static private boolean PERF = false;
    
    static {
        // PERF is fixed once, at class load, from Imap.bPerf_.
        if (Imap.bPerf_) {
           PERF = true;
        }

        commandHash = new Hashtable();
        commandHash.put("CAPABILITY", new Integer(CAPABILITY));
        commandHash.put("LOGOUT", new Integer(LOGOUT));
        commandHash.put("NOOP", new Integer(NOOP));
        commandHash.put("SELECT", new Integer(SELECT));
        commandHash.put("LOGIN", new Integer(LOGIN));
        commandHash.put("APPEND", new Integer(APPEND));
        commandHash.put("CREATE", new Integer(CREATE));
        commandHash.put("DELETE", new Integer(DELETE));
        commandHash.put("EXAMINE", new Integer(EXAMINE));
        commandHash.put("LIST", new Integer(LIST));
        commandHash.put("LSUB", new Integer(LSUB));
        commandHash.put("RENAME", new Integer(RENAME));
        commandHash.put("STATUS", new Integer(STATUS));
        commandHash.put("SUBSCRIBE", new Integer(SUBSCRIBE));
        commandHash.put("UNSUBSCRIBE", new Integer(UNSUBSCRIBE));
        commandHash.put("AUTHENTICATE", new Integer(AUTHENTICATE));
        commandHash.put("CHECK", new Integer(CHECK));
        commandHash.put("CLOSE", new Integer(CLOSE));
        commandHash.put("EXPUNGE", new Integer(EXPUNGE));
        commandHash.put("COPY", new Integer(COPY));
        commandHash.put("FETCH", new Integer(FETCH));
        commandHash.put("STORE", new Integer(STORE));
        commandHash.put("UID", new Integer(UID));
        commandHash.put("SEARCH", new Integer(SEARCH));
    }

    /**
     * Prints log times for performance.
     * 
     * @param c
     *            command string
     * @param t0
     *            start time
     * @param t1
     *            end time
     */
    private void printTime(String c, long t0, long t1) {

        imap_.log(2, c + ":" + ((t1 - t0) / 1000d) + " sec");
    }

    /**
     * returns new command object. It strips it of specifc information such as
     * the command command name and parameters.
     * 
     * @param v
     *            the tokenized command line sent by the client.
     * @param connection
     *            represents the physical connection for the command.
     * @return Returns a new ImapCommand object.
     */
    static ImapCommand getCommand(Vector v, ImapConnection connection) {
	ImapCommand theCommand = null;
	Imap imap = connection.imap_;

	// client has sent no tag, and/or no command.
	if ((v == null) || (v.size() < 1)) {
	    theCommand = new NoneSuchCmd(null);
	    theCommand.tag = "";
	} else {
	    if (v.size() < 2) {
		theCommand = new NoneSuchCmd(null);
		theCommand.tag = (String)v.elementAt(0);
	    } else {
		// Get the client's tag in case we need it to return an error...
		try {
		    
		    // Set theCommand tag, String theCommandString.
		    String tag = (String)v.elementAt(0);
		    // Names are uppercased before lookup, so matching is case-insensitive against the
		    // uppercase keys of commandHash.
		    String commandString = ((String)v.elementAt(1)).toUpperCase();
		    String perfCommand = null;
		    int cmdNum;

		    if (PERF) {
		        if (commandString.equalsIgnoreCase("APPEND")) {
		            // APPEND records only element 2 for timing. An APPEND without that element
		            // throws here, and the catch below turns it into NoneSuchCmd.
		            perfCommand = "[APPEND,"+(String)v.elementAt(2)+"]";
		        }
		        else{
		            perfCommand = v.toString();
		        }    
		    }
		    Integer cObj = (Integer)commandHash.get(commandString);
		    if (cObj != null) { // Log the command in the required logs...
			if (cObj.intValue() == LOGIN) {
			    // LOGIN is logged with tag, command and element 2 only, so the remaining elements
			    // are never written to the log.
			    if (v.size() > 2) { //we don't log the password at all.
				imap.log(6, "[ImapCommand] COMMAND: " + tag +
					 " " + commandString + " " +
					 (String)v.elementAt(2));
			    }
			} else {
			    imap.log(6, "[ImapCommand] COMMAND: "+v);
			}
		    }
		    // Names not in commandHash map to NONESUCH.
		    cmdNum = (cObj == null) ? NONESUCH : cObj.intValue();
		    switch(cmdNum) {
		    case NONESUCH:
			    theCommand = new NoneSuchCmd(v);
			    imap.log(6,"[ImapCommand] Illegal command: "+commandString);
			    break;
		    case CAPABILITY:
			    theCommand = new CapabilityCmd();
			    break;
		    case NOOP:
			    theCommand = new NoopCmd(v);
			    break;
	
		    case LOGOUT:
		            theCommand = new LogoutCmd(v, connection);
			    theCommand.logoutCmd = true;
			    break;
	
		    case CHECK:
			    theCommand = new CheckCmd();
			    break;
	
		    case CLOSE:
			    theCommand = new CloseCmd();
			    break;
	
		    case EXPUNGE:
			    theCommand = new ExpungeCmd();
			    break;
	
		    case COPY:
			    theCommand = new CopyCmd(v);
			    break;
	
		    case FETCH:
			    theCommand = new FetchCmd(v);
			    break;
	
		    case STORE:
			    theCommand = new StoreCmd(v);
			    break;
	
		    case UID:
			    theCommand = new UidCmd(v, connection);
			    break;
	
		    case SEARCH:
			    theCommand = new SearchCmd(v);
			    break;
	
		    case LOGIN:
			    theCommand = new LoginCmd(v);
			    break;
	
		    case AUTHENTICATE:
			    theCommand = new AuthCmd(v, connection);
			    break;
	
		    case CREATE:
			    theCommand = new CreateCmd(v);
			    break;
	
		    case DELETE:
			    theCommand = new DeleteCmd(v);
			    break;
	
		    case LIST:
			    theCommand = new ListCmd(v);
			    break;
	
		    case LSUB:
			    theCommand = new LsubCmd(v);
			    break;
	
		    case RENAME:
			    theCommand = new RenameCmd(v);
			    break;
	
		    case SELECT:
			    theCommand = new SelectCmd(v);
			    break;
	
		    case EXAMINE:
			    theCommand = new ExamineCmd(v);
			    break;
	
		    case STATUS:
			    theCommand = new StatusCmd(v);
			    break;
	
		    case APPEND:
			    theCommand = new AppendCmd(v);
			    break;
	
		    case SUBSCRIBE:
			    theCommand = new SubscribeCmd(v);
			    break;
	
		    case UNSUBSCRIBE:
			    theCommand = new UnsubscribeCmd(v);
			    break;

		    default://should never be reached here
			    theCommand = new NoneSuchCmd(v);
			    imap.log(6,"[ImapCommand] Illegal command: "+commandString);
			    break;
		    }
		    theCommand.tag = tag;
		    theCommand.perfCommand = perfCommand;
		    // If the constructor set its own commandString, the final text is the name, a space,
		    // then that value. For example, "UID" and "FETCH" give "UID FETCH".
		    theCommand.commandString = theCommand.commandString ==
			null ? commandString :
			    commandString + " "+ theCommand.commandString;
		    
		} catch (Throwable t) {
		    // Any failure while building a command falls back to NoneSuchCmd and keeps the
		    // client's tag.
		    theCommand = new NoneSuchCmd(null);
		    theCommand.tag = (String)v.elementAt(0);
		}
	    }
	}
	// Connection and uidFlag are set on every path, including the fallbacks.
	theCommand.connection = connection;
	theCommand.uidFlag = connection.uidFlag_; // append , delete, and so forth
	return theCommand;
    }

    ImapCommand() {
	logoutCmd = false;
	resetLogoutTimer = true;
	commandString = null;
    }

    /**
     * Every command has to implemented this method.
     * 
     * @param session
     *            Represents the current LibrarySession of the command
     * @return Returns a boolean value to indicate if the command was
     *         successfully executed.
     * @exception ClassNotFoundException
     *                Problem associated with the Imap client commmand or its
     *                associated objects.
     * @exception IfsException
     *                The IFS repository reported an error.
     * @exception SQLException
     *                The IFS RDBMS encoutered a problem.
     * @exception Exception
     *                Generic extra Exception.
     */
    public boolean doCmd(LibrarySession session)
	throws java.lang.ClassNotFoundException, IfsException, SQLException,
	Exception,
	IOException { return false; }
    
    public void run() {
        LibrarySession session = null;
        // getCommand has set connection before run is called.
        imap_ = connection.imap_;

        if (PERF) {
        	ctime0 = 0;
        	ctime1 = 0;
        	ctime0 = System.currentTimeMillis();
        }

        try	{
   	    session = connection.session_;
            
            // When doCmd returns false, nothing is sent from here.
            if (doCmd(session)) {
        	imap_.log(6, "[ImapCommand]Command complete");
        	// The reply is the tag, " OK " or " OK UID ", statusString, commandString and "
        	// completed", ending in CRLF. For example: "a1 OK FETCH completed".
        	connection. sendAsIs(tag + (uidFlag ? " OK UID " : " OK ") +
                            statusString + commandString +
                            " completed" + "\r\n");
            }
        } catch (IfsException e) {
      	    imap_.log(6, e);
      	    // An IfsException gives BAD with its resource text. Any other Throwable gives BAD
      	    // without detail.
      	    connection. sendAsIs(tag + " BAD " + commandString + " failed. " +
                        Imap.getResourceString(e) + "\r\n");
        } catch (Throwable t) {
            imap_.log(6, t);
            connection. sendAsIs(tag + " BAD " + commandString + " failed." + "\r\n");
        }
        if (PERF) {   
            ctime1 = System.currentTimeMillis();
            printTime(commandString+":"+perfCommand, ctime0, ctime1);
        }
    }


}
