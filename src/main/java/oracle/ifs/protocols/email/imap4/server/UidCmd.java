package oracle.ifs.protocols.email.imap4.server;

import java.util.Vector;

import oracle.ifs.beans.LibrarySession;
import oracle.ifs.common.IfsException;

/**
 * Handles UID COPY, UID FETCH, UID STORE and UID SEARCH. The command after
 * UID is built by ImapCommand.getCommand while the connection is in the UID
 * form (uidFlag_), so it takes message sets as UIDs and answers with them.
 * This command's own commandString is the sub-command's name, so that the
 * reply reads "<tag> OK UID FETCH completed".
 */
class UidCmd extends ImapCommand
{
    private ImapCommand subCommand_;

    UidCmd(Vector v, ImapConnection c)
    {
	subCommand_ = null;
	if (v.size() > 2) {
	    commandString = ((String) v.elementAt(2)).toUpperCase();

	    // [tag, SUBWORD, args...] as the sub-command's constructor reads it
	    Vector subVector = (Vector) v.clone();
	    subVector.removeElementAt(1);
	    c.uidFlag_ = true;
	    try {
		subCommand_ = ImapCommand.getCommand(subVector, c);
	    }
	    finally {
		c.uidFlag_ = false;
	    }
	}
    }

    public boolean doCmd(LibrarySession librarySession)
	throws java.io.IOException, java.sql.SQLException, ClassNotFoundException, Exception, IfsException
    {
	// Missing argument
	if (subCommand_ == null)
	    throw new IfsException(74012);

	if (!(subCommand_ instanceof CopyCmd || subCommand_ instanceof FetchCmd ||
	      subCommand_ instanceof StoreCmd || subCommand_ instanceof SearchCmd))
	    throw new IfsException(74015);

	return subCommand_.doCmd(librarySession);
    }
}
