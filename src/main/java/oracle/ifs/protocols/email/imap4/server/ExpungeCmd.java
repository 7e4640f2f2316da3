/*
 * Handles the IMAP EXPUNGE command for the selected mailbox. It walks the messages by sequence
 * number, removes each one flagged deleted and sends an untagged EXPUNGE line for it. Apart from
 * errors, the walk ends only when getMessage throws ArrayIndexOutOfBoundsException past the last
 * message, after which the mailbox is notified and status is sent.
 */
package oracle.ifs.protocols.email.imap4.server;

import oracle.ifs.beans.LibrarySession;
import oracle.ifs.common.IfsException;

class ExpungeCmd extends ImapCommand
{
    public boolean doCmd(LibrarySession librarySession) 
	throws java.io.IOException, java.sql.SQLException, java.lang.ClassNotFoundException, Exception, IfsException
    {
	boolean success = false;

	///////////////////////////////////////////////////////////////
	///               Error handling
	///////////////////////////////////////////////////////////////
	// Error if no mailbox is selected
	if (connection.state_ != ImapConnection.SELECTED_STATE)
		throw new IfsException(74015);

	////////////////////////////////////////////////////////////////
	//          Do The Command
	////////////////////////////////////////////////////////////////

	
	// scan all the messages looking for deletions
   	if (connection.checkPerms(ImapMailbox.EXPUNGE_PERM)) {
		// Example: with messages 1 to 3 and the first two flagged, msgNum stays at 1 for two
		// removals, sending "* 1 EXPUNGE" twice. It then reaches 2, and the lookup past the end
		// stops the loop.
		int msgNum = 1;
		try {
			
			while (true) {
	    			ImapMessage msg = connection.mailbox_.getMessage(msgNum, false);
	    			if (msg.getFlagDeleted()) {
					// Remove the actual document 
					connection.mailbox_.expungeMsg(msg, librarySession);

                    			// Message is removed in-place, no increment.
	    				connection.sendAsIs( "* " + msgNum + " EXPUNGE\r\n");
	    			} else {
				    msgNum++;
				}
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			// we are done.
	    		connection.mailbox_.notifyExpunge();
				// Reaching the end, including on an empty mailbox at message 1, is the only path
				// that sends status and returns true.
				connection.doStatus(false, librarySession);
	    		success = true;
		} catch (oracle.ifs.common.IfsException e) {
	    	   	 connection.imap_.log(6, e);
		 // An IfsException ends the walk without status output. EXPUNGE lines for messages removed
		 // before it have already been sent.
		 if ( e.containsErrorCode(30650) ) {
	    		connection.sendAsIs( tag + " NO Permission denied. EXPUNGE completed\r\n");
		 } else {
	    		connection.sendAsIs( tag + " NO EXPUNGE failed\r\n");
		 }
		 return false;
		} catch (Exception e) {
	    	   	 connection.imap_.log(2, e);
				connection.sendAsIs( tag + " NO EXPUNGE failed\r\n");
				return false;
		} 
    }
    else {
		// Without EXPUNGE_PERM, no message is examined.
		connection.sendAsIs( tag + " NO Permission denied. EXPUNGE completed\r\n");
    }

    return success;
    }
}
