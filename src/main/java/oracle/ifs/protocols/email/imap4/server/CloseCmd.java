package oracle.ifs.protocols.email.imap4.server;

import oracle.ifs.beans.LibrarySession;
import oracle.ifs.common.IfsException;

/**
 * Handles CLOSE: removes every message flagged deleted from the selected
 * mailbox, without EXPUNGE responses, when the mailbox was opened for
 * writing (not after EXAMINE), and returns to the authenticated state.
 */
class CloseCmd extends ImapCommand
{
    public boolean doCmd(LibrarySession librarySession)
	throws java.io.IOException, java.sql.SQLException, ClassNotFoundException, Exception, IfsException
    {
	// Error if no mailbox is selected
	if (connection.state_ != ImapConnection.SELECTED_STATE)
	    throw new IfsException(74015);

	if (connection.checkPerms(ImapMailbox.EXPUNGE_PERM)) {
	    ImapMailbox mailbox = connection.mailbox_;
	    // A removed message's number passes to the next one, so msgNum only
	    // advances past kept messages.
	    int msgNum = 1;
	    while (msgNum <= mailbox.messageCount()) {
		ImapMessage msg = mailbox.getMessage(msgNum, false);
		if (msg.getFlagDeleted())
		    mailbox.expungeMsg(msg, librarySession);
		else
		    msgNum++;
	    }
	    mailbox.notifyExpunge();
	}
	connection.setMailbox(null, librarySession);
	return true;
    }
}
