package oracle.ifs.protocols.email.imap4.server;

import java.util.Vector;

import oracle.ifs.beans.LibrarySession;

/**
 * Handles LOGOUT. The connection loop stops at a logout command and calls
 * ImapConnection.doLogout itself; doCmd does the same for a caller that runs
 * the command. doLogout sends both the BYE and the tagged OK.
 */
class LogoutCmd extends ImapCommand
{
    LogoutCmd(Vector v, ImapConnection c)
    {
    }

    public boolean doCmd(LibrarySession librarySession)
	throws java.io.IOException, java.sql.SQLException, ClassNotFoundException, Exception
    {
	connection.doLogout(librarySession, tag);
	return false;
    }
}
