/*
 * Handles the IMAP COPY command, copying the messages of a message set from the selected mailbox
 * into a destination mailbox. The constructor keeps the raw set string and the destination name.
 * doCmd validates them, requires the SELECTED state, decodes the destination name from UTF-7,
 * looks the mailbox up and checks append permission. It then copies each message and refreshes
 * both the destination and the selected mailbox. The inherited uidFlag is passed to ImapMessageSet
 * and also changes how an empty set is handled.
 */
package oracle.ifs.protocols.email.imap4.server;

import java.util.Enumeration;
import java.util.Vector;

import oracle.ifs.beans.LibrarySession;
import oracle.ifs.common.IfsException;
import oracle.ifs.protocols.email.nls.ImapMailboxName;

class CopyCmd extends ImapCommand implements ImapConstants 
{
    /**
     * Set to true in doCmd when log level 6 is enabled. It only gates the permission-denied debug
     * line.
     */
    private boolean DEBUG = false;
    private String msgSetString;	    // msg set (as a string)
    private String destMailboxName;	    // destination mailbox

    private Imap imap_;
    
    void printDebug(String s) 
    {
	imap_.log(6, "[CopyCmd] "+s);
    }

    // parsing constructor
    CopyCmd(Vector vec) 
    {
	// Missing elements leave these fields null, and doCmd reports that as error 74012 before it
	// checks the connection state.
	msgSetString = vec.size() > 2 ? (String) vec.elementAt(2) : null;
	destMailboxName =  vec.size() > 3 ? (String) vec.elementAt(3) : null;
    }
    
    public boolean doCmd(LibrarySession librarySession) 
	throws ClassNotFoundException, java.io.IOException, IfsException, Exception, java.sql.SQLException
    {

	boolean error = false;
	boolean success = false;
	imap_ = connection.imap_;

	if (imap_.isLogged(6)==true)
	    DEBUG = true;

	///////////////////////////////////////////////////////////////
	///               Error handling
	///////////////////////////////////////////////////////////////
	// Missing arguments
	if (msgSetString == null || destMailboxName == null)
	    throw new IfsException(74012);

	// Error if no mailbox is selected
	if (connection.state_ != ImapConnection.SELECTED_STATE)
	    throw new IfsException(74015);


	////////////////////////////////////////////////////////////////
	//          Do The Command
	////////////////////////////////////////////////////////////////

	destMailboxName = ImapMailboxName.utf7Decode(destMailboxName);
	ImapMailbox destMailbox;
	if ((destMailbox = ImapMailbox.get(destMailboxName, 
						       connection.userInfo_, 
						       true,
						       librarySession,imap_)) == null) {
	    connection.sendAsIs( tag + " NO [TRYCREATE] COPY completed\r\n"); 
	}
	else if (destMailbox.deleted_ == false && 
		 destMailbox.noSelect_ == false) {
	
	    if (destMailbox.checkPerms(connection.dirUser_, ImapMailbox.APPEND_PERM)) {
		
	    
		try {
		    ImapMessageSet msgSet = new ImapMessageSet(msgSetString, connection.mailbox_, uidFlag,imap_);
		    
		    // An empty set ends a plain COPY with NO and no status output. For UID COPY it falls
		    // through, the loop copies nothing and the command still succeeds.
		    if(msgSet == null || msgSet.size()==0) {
			// Bad message set
			if(!uidFlag) {
			    connection.sendAsIs( tag + " NO Invalid message sequence. COPY completed\r\n"); 
			    return success;
			}
		    }
		    Enumeration e = msgSet.elements(); 

		    while (e.hasMoreElements()) { 
			// Each set element is an Object array whose second slot holds the ImapMessage to copy.
			Object[] setElement = (Object[]) e.nextElement();
			ImapMessage message = (ImapMessage) setElement[1];
			message.copy(destMailbox, librarySession);
		    }
		    
		    destMailbox.update(true, librarySession);

		} catch (NumberFormatException e) {
		    throw new IfsException(74012);
		} catch (Exception e) {
		    imap_.log(6, e);
		    error = true;
		}

		// Status output is sent before the tagged result in both the error path and the success
		// path.
		connection.doStatus(false, librarySession);
		if (error)
		    connection.sendAsIs( tag + " NO Operation error. COPY completed\r\n"); 
		else {
		    // Refresh the current mailbox
		    if (connection.mailbox_ != null)
			connection.mailbox_.update(true, librarySession);

		    success = true;
		}
	    }
	    else {
		// This line is only logged when level 6 logging is on.
		if (DEBUG)
		    printDebug("No permission to append to destination mailbox: " + destMailbox);
		connection.doStatus(false, librarySession);
		connection.sendAsIs( tag + " NO Permission denied. COPY completed\r\n");
	    }
	} 
	else {
	    connection.sendAsIs( tag + " NO [TRYCREATE] COPY completed\r\n");
	}

	return success;
    }
}
