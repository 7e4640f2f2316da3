package oracle.ifs.protocols.email.imap4.server;

import oracle.ifs.beans.LibrarySession;
import oracle.ifs.common.IfsException;

/**
 * Handles CHECK: writes the pending changes of the selected mailbox to the
 * repository.
 */
class CheckCmd extends ImapCommand
{
    public boolean doCmd(LibrarySession librarySession)
	throws java.io.IOException, java.sql.SQLException, ClassNotFoundException, Exception, IfsException
    {
	// Error if no mailbox is selected
	if (connection.state_ != ImapConnection.SELECTED_STATE)
	    throw new IfsException(74015);

	connection.mailbox_.checkpoint(librarySession);
	connection.doStatus(false, librarySession);
	return true;
    }
}
