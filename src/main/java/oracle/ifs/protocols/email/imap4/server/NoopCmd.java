package oracle.ifs.protocols.email.imap4.server;

import java.util.Vector;

import oracle.ifs.beans.LibrarySession;

/**
 * Handles NOOP, in any state. With a mailbox selected, the mailbox is read
 * again and the client is told of expunged messages and of the message
 * counts, so new mail shows up.
 */
class NoopCmd extends ImapCommand
{
    NoopCmd(Vector v)
    {
    }

    public boolean doCmd(LibrarySession librarySession)
	throws java.io.IOException, java.sql.SQLException, ClassNotFoundException, Exception
    {
	if (connection.state_ == ImapConnection.SELECTED_STATE) {
	    connection.mailbox_.update(true, librarySession);
	    connection.doStatus(true, librarySession);
	}
	return true;
    }
}
