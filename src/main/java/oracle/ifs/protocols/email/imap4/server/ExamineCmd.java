/*
 * Handles the IMAP EXAMINE command, selecting a mailbox for read-only access. doCmd checks the
 * argument and the session state, decodes the UTF-7 name, looks the mailbox up and requires read
 * permission. It then makes the mailbox the connection's mailbox and sends the FLAGS, status,
 * UNSEEN, UIDVALIDITY and PERMANENTFLAGS responses. Each failure sends status output followed by a
 * tagged NO.
 */
package oracle.ifs.protocols.email.imap4.server;

import java.util.Vector;

import oracle.ifs.beans.LibrarySession;
import oracle.ifs.common.IfsException;
import oracle.ifs.protocols.email.nls.ImapMailboxName;

/**
 *  The EXAMINE command is identical to SELECT  and returns the same output
 *  however the selected mailbox is identified as read-only.
 */

class ExamineCmd extends ImapCommand
{
    /**
     * The field is static, so every ExamineCmd instance shares it, and doCmd only ever sets it to
     * true.
     */
    private static boolean DEBUG = false;
    private String mailboxName;     // mailbox name (UTF-7 encoded)

    private Imap imap_;

    void printDebug(String s) 
    {
	imap_.log(6, "[ExamineCmd] "+s);
    }

    ExamineCmd(Vector words)
    {
	// A missing name stays null, which doCmd answers with error 74012.
	mailboxName = words.size() > 2 ? (String) words.elementAt(2) : null;
    }

    public boolean doCmd(LibrarySession librarySession) throws IfsException, ClassNotFoundException, 
		java.io.IOException, Exception, java.sql.SQLException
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

	mailboxName = ImapMailboxName.utf7Decode(mailboxName);
	if ( DEBUG != false )
	    printDebug("mailboxName="+mailboxName);

	ImapMailbox mbx;
	if ((mbx = ImapMailbox.get(mailboxName, 
						 connection.userInfo_, 
						 true,
						 librarySession,connection.imap_)) == null) {


	    // A failed lookup leaves any previously selected mailbox in place. Only the permission
	    // failure below changes the selection.
	    connection.doStatus(true, librarySession);
	    connection.sendAsIs( tag + " NO No such mailbox. EXAMINE completed\r\n");
	
	}
	else if (mbx.noSelect_ == false && mbx.deleted_ == false) {
	
	    // now check for permissions.
	    if (mbx.checkPerms(connection.dirUser_, ImapMailbox.READ_PERM)) {

		// set selected mailbox
		connection.setMailbox(mbx, false, librarySession);

			

		// Responses go out in a fixed order: FLAGS, then the lines from doStatus, then the UNSEEN,
		// UIDVALIDITY and PERMANENTFLAGS codes. PERMANENTFLAGS repeats the FLAGS list.
		connection.sendAsIs( "* FLAGS " + mbx.flags() + "\r\n");
		connection.doStatus(true, librarySession);
		connection.sendAsIs( "* OK [UNSEEN " + mbx.getFirstUnseen() + "]\r\n");
		connection.sendAsIs( "* OK [UIDVALIDITY " + mbx.uidValidity_ + "]\r\n");
		connection.sendAsIs( "* OK [PERMANENTFLAGS " + mbx.flags() + "]\r\n");
		// On success no tagged line is sent here. The READ-ONLY code is left in the inherited
		// statusString.
		statusString = "[READ-ONLY] ";


		success = true;
	    }
	    else {
		// On a permission failure the connection's mailbox is set to null before the reply.
		connection.setMailbox(null, librarySession);
		connection.doStatus(true, librarySession);
		connection.sendAsIs( tag + " NO Can't access mailbox. EXAMINE completed\r\n");
	    }
	    
	}
	else {
	    // An unselectable or deleted mailbox gets the same NO reply as a permission failure, but
	    // the current selection is kept.
	    connection.doStatus(true, librarySession);
	    connection.sendAsIs( tag + " NO Can't access mailbox. EXAMINE completed\r\n");
	}
	return success;
    }
}
