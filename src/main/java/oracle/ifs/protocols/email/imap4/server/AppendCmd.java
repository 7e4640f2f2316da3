/*
 * Handles the IMAP APPEND command. The constructor sorts the parsed argument vector into a mailbox
 * path, an optional flag list, an optional internal date and the message body, which is held
 * either as a String or as an InputStreamHolder. doCmd checks the session state and the required
 * arguments, decodes the UTF-7 mailbox name and looks the mailbox up. It then checks append
 * permission and inserts the message. Flags and the date are applied to the stored message only
 * after insertion succeeds, and the selected mailbox is refreshed before the status output.
 * Refusals are sent as tagged NO lines and make doCmd return false.
 */
package oracle.ifs.protocols.email.imap4.server;

import java.util.Enumeration;
import java.util.Vector;

import oracle.ifs.beans.LibrarySession;
import oracle.ifs.common.IfsException;
import oracle.ifs.protocols.email.nls.ImapMailboxName;

class AppendCmd extends ImapCommand
{
    private String mailboxPath;	    // mailbox path specified
    private Vector flagsList;	    // list of flags
    private String internalDate;	// internal date / time
    private String  messageString;		    // message string
    private InputStreamHolder messageStream;// binary streaming capable I/O
   
    private Imap imap_;

    void printDebug(String s) 
    {
	imap_.log(6, "[AppendCmd] "+s);
    }

    AppendCmd(Vector words)
    {
	Object o;   
	// Elements 0 and 1 are skipped, so the case is the argument count. For example, a five-element
	// vector gives 3: mailbox, then either flags or a date, then the message.
	switch (words.size()-2) {
	case 4:		// append a message with flags and date
	    {
		// string message representation 
		mailboxPath = (String) words.elementAt(2);
		flagsList = (Vector) words.elementAt(3);
		internalDate = (String) words.elementAt(4);
		o = words.elementAt(5);
		if (o instanceof String) 
		    messageString = (String) words.elementAt(5);
		else if (o instanceof InputStreamHolder) 
		    messageStream = (InputStreamHolder)words.elementAt(5);
	    }
	    break;

	case 3: 
	    {
		// can be either date or flags.
		mailboxPath = (String) words.elementAt(2);
		o = words.elementAt(3);
		// A String in the fourth slot is taken as the date and a Vector as the flag list. Anything
		// else clears mailboxPath, which doCmd later reports as error 74012.
		if (o instanceof String) {
		    // date
		    internalDate = (String) o;
		    flagsList = null;
		}
		else if (o instanceof Vector) {
		    // flags
		    flagsList = (Vector) o;
		    internalDate = null;
		}
		else {
		    // this should never be the case
		    mailboxPath = null;	    // unacceptable
		    flagsList = null;
		    internalDate = null;
		    messageString = null;
		    break;
		}

		// string message representation 
		o = words.elementAt(4);
		if (o instanceof String) 
		    messageString = (String) words.elementAt(4);
		else if (o instanceof InputStreamHolder) 
		    messageStream = (InputStreamHolder)words.elementAt(4);
	    }
	    break;
	    
	case 2: 
	    {
		// message data
		// string message representation 
		mailboxPath = (String) words.elementAt(2);
		flagsList = null;
		internalDate = null;
		o = words.elementAt(3);
		if (o instanceof String) 
		    messageString = (String) words.elementAt(3);
		else if (o instanceof InputStreamHolder) 
		    messageStream = (InputStreamHolder)words.elementAt(3);
	    }
	    break;

	// Any other argument count leaves mailboxPath null, so doCmd rejects the command with 74012
	// instead of failing here.
	default: 
	    mailboxPath = null;	    // unacceptable
	    flagsList = null;
	    internalDate = null;
	    messageString = null;
	    break;
	}
    }

    public boolean doCmd(LibrarySession librarySession) 
	throws ClassNotFoundException, java.io.IOException, java.sql.SQLException, Exception, IfsException
    {
	boolean success = false;
	// Set before anything that logs, because printDebug uses imap_.
	imap_ = connection.imap_;

	///////////////////////////////////////////////////////////////
	///               Error handling
	///////////////////////////////////////////////////////////////
	// Error if not authenticated..
	if (connection.state_ != ImapConnection.AUTH_STATE &&
	    connection.state_ != ImapConnection.SELECTED_STATE)
	    throw new IfsException(74015);

	// the mailbox path and the message data are required
	if (mailboxPath == null || 
	    (messageString == null && messageStream == null))
	    throw new IfsException(74012);

	////////////////////////////////////////////////////////////////
	//          Do The Command
	////////////////////////////////////////////////////////////////
	
	mailboxPath = ImapMailboxName.utf7Decode(mailboxPath);
	ImapMailbox mailbox = ImapMailbox.get(mailboxPath, 
						   connection.userInfo_,
						   true,
						   librarySession,connection.imap_);

	// A null lookup result is answered with NO [TRYCREATE], the same reply given further down for
	// a deleted or unselectable mailbox.
	if (mailbox == null) {
	    connection.sendAsIs( tag + " NO [TRYCREATE] APPEND completed\r\n"); 
	}
	else if (mailbox.deleted_ == false && mailbox.noSelect_ == false) {
	    // Without APPEND_PERM the reply is NO [READ-ONLY] and nothing is stored.
	    if (mailbox.checkPerms(connection.dirUser_, ImapMailbox.APPEND_PERM)) {
	      
		try {
		    // The constructor fills at most one of messageString and messageStream, and both are
		    // passed so insertMessage receives whichever one is set.
		    ImapMessage message = mailbox.insertMessage(messageString,
			messageStream, librarySession);
		    if (message == null) {
			connection.sendAsIs( tag + " NO APPEND failed\r\n");
		    } 
		   else {
		       // now do flags
		       if (flagsList != null) {
			   // Each flag is set on the message in turn, and checkpoint is called once after the
			   // whole list. With no flag list, nothing is checkpointed here.
			   Enumeration e = flagsList.elements();
			   while (e.hasMoreElements()) {
			       String s = (String) e.nextElement();
			       message.setFlag(s);
			   }
			   message.checkpoint();
		       }

		       // date
		       if (internalDate != null) {
			   // The date is applied after the flags, and only when the client supplied one.
			   message.setInternalDate(librarySession, internalDate);
		       }
		       // Update the indexes
		       if (connection.mailbox_ != null)
			   connection.mailbox_.update(true, librarySession);
		   
		       // This status output runs only on the success path. success becomes true only after
		       // insertion, flags and date have all completed without an exception.
		       connection.doStatus(false, librarySession);
		       success = true;
		   }
		} catch (oracle.ifs.common.IfsException _e) {
		  // Error 74019, raised during insertion or flagging, becomes the insufficient-storage NO
		  // reply. Any other IfsException propagates to the caller of doCmd.
		  if (_e.containsErrorCode(74019)) {
		    connection.sendAsIs(tag + " NO APPEND failed. Insufficient storage\r\n");
		  } else {
		    throw _e;
		  }
		}
	    }
	    else {
		connection.sendAsIs(tag + " NO [READ-ONLY] APPEND completed\r\n");
	    }
	} else {
    	    connection.sendAsIs(tag + " NO [TRYCREATE] APPEND completed\r\n");
	}
	
	return success;
    }
}
