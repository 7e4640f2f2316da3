/*
 * Handles the IMAP DELETE command. doCmd checks the argument and the session state, decodes the
 * UTF-7 name and looks the mailbox up. It refuses INBOX, an unselectable mailbox that still has
 * inferiors, and a caller without delete permission. Otherwise it calls Delete on the mailbox and
 * checkpoints the change. Refusals and failures are sent as tagged NO lines, and doCmd returns
 * false.
 */
package oracle.ifs.protocols.email.imap4.server;

import java.util.Vector;

import oracle.ifs.beans.LibrarySession;
import oracle.ifs.common.IfsException;
import oracle.ifs.protocols.email.nls.ImapMailboxName;

class DeleteCmd extends ImapCommand
{
    /**
     * Turned on in doCmd when log level 6 is enabled.
     */
    private boolean DEBUG = false;
    private String mailboxName;

    private Imap imap_;

    void printDebug(String s) 
    {
	imap_.log(6, "[DeleteCmd] "+s);
    }

    DeleteCmd(Vector words)
    {
	// A missing name stays null, and doCmd reports it as error 74012.
	mailboxName = words.size() > 2 ? (String) words.elementAt(2) : null;
    }

    public boolean doCmd(LibrarySession librarySession) 
	throws IfsException, java.lang.ClassNotFoundException, java.sql.SQLException, Exception, java.io.IOException
    {
	boolean success = false;
	imap_ = connection.imap_;
	
	if (imap_.isLogged(6)==true)
	    DEBUG = true;


	///////////////////////////////////////////////////////////////
	///               Error handling
	///////////////////////////////////////////////////////////////
	// Missing argument
	if (mailboxName == null)
		throw new IfsException(74012);
	
	// Error if not authenticated..
	if (connection.state_ != ImapConnection.AUTH_STATE &&
	    connection.state_ != ImapConnection.SELECTED_STATE)
	    throw new IfsException(74015);


	////////////////////////////////////////////////////////////////
	//          Do The Command
	////////////////////////////////////////////////////////////////
	// this handles the UTF-7 foldernames
	mailboxName = ImapMailboxName.utf7Decode(mailboxName);
	if ( DEBUG != false )
		printDebug("Deleting mailbox: " + mailboxName);

	ImapMailbox mailbox;

	try {
	    // A mailbox already flagged deleted_ is answered as not existing, the same as a null
	    // lookup result.
	    if ((mailbox = ImapMailbox.get(mailboxName, 
							   connection.userInfo_,
							   false,
							   true,
							   librarySession,connection.imap_))
		!= null && mailbox.deleted_ == false) {

		   // INBOX and non-empty unselectable mailboxes can't be deleted
		if ( mailbox.inbox_ ) { 
		   // INBOX is refused without the status output that the other refusals send first.
		   connection.sendAsIs( tag + " NO Can't delete INBOX." +
				                " DELETE completed\r\n");
		} 
		else if ( mailbox.noSelect_ && mailbox.hasInferiors()) {
		   // An unselectable mailbox can still be deleted when it has no inferiors. With inferiors
		   // it is refused here.
		   connection.doStatus(false, librarySession);
		   connection.sendAsIs( tag + " NO Can't delete non-empty " +
				        "unselectable mailbox. DELETE completed\r\n");
		}

		else if (mailbox.checkPerms(connection.dirUser_, ImapMailbox.DELETE_PERM)) {

		    // delete the mailbox
		    mailbox.Delete();

		    // Persist the deletion
		    mailbox.checkpoint(librarySession);
		    // success is set only after Delete and checkpoint have both completed. An exception
		    // from either is answered by the handlers below.
		    connection.doStatus(false, librarySession);
					    success = true;
		}
		else {
		    connection.doStatus(false, librarySession);
		    connection.sendAsIs( tag + " NO Permission denied. DELETE completed\r\n");
		}
	    }
	    else {
		connection.doStatus(false, librarySession);
		connection.sendAsIs( tag + " NO Mailbox does not exist. DELETE completed\r\n");
	    }
	} catch (oracle.ifs.common.IfsException e) {
	    imap_.log(6, e);
	    // Error 30650 is reported as permission denied. Every other IfsException or Exception
	    // becomes NO DELETE failed, and these paths send no status output.
	    if ( e.containsErrorCode(30650) ) {
	    	connection.sendAsIs( tag + " NO Permission denied. DELETE completed\r\n");
	    } else {
	    	connection.sendAsIs( tag + " NO DELETE failed\r\n");
	    }
	} catch (Exception e) {
      	    imap_.log(6, e);
	    connection.sendAsIs( tag + " NO DELETE failed\r\n");
	}
	
	return success;
    }
	
}
