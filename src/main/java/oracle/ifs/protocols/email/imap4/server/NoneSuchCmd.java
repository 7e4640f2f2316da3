package oracle.ifs.protocols.email.imap4.server;

import java.util.Vector;

import oracle.ifs.beans.LibrarySession;
import oracle.ifs.common.IfsException;

/**
 * Answers a command the server does not know, or a line that is no command
 * at all (v is null then), with BAD. Without a tag the reply is untagged.
 */
class NoneSuchCmd extends ImapCommand
{
    NoneSuchCmd(Vector v)
    {
    }

    public boolean doCmd(LibrarySession librarySession)
    {
	String replyTag = (tag == null || tag.length() == 0) ? "*" : tag;

	connection.sendAsIs(replyTag + " BAD " +
			    (commandString == null ? "" : commandString + " ") +
			    Imap.getResourceString(new IfsException(74015)).trim() + "\r\n");
	return false;
    }
}
