package oracle.ifs.protocols.email.imap4.server;

import oracle.ifs.beans.LibrarySession;

/**
 * Handles CAPABILITY, in any state: lists IMAP4rev1 and the AUTHENTICATE
 * mechanisms AuthCmd supports.
 */
class CapabilityCmd extends ImapCommand
{
    public boolean doCmd(LibrarySession librarySession)
    {
	connection.sendAsIs("* CAPABILITY IMAP4rev1 AUTH=PLAIN AUTH=LOGIN\r\n");
	return true;
    }
}
