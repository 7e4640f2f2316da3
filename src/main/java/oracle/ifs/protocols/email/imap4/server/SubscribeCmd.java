package oracle.ifs.protocols.email.imap4.server;

import java.util.Vector;

import oracle.ifs.beans.LibrarySession;
import oracle.ifs.common.IfsException;
import oracle.ifs.protocols.email.nls.ImapMailboxName;

/**
 * Handles SUBSCRIBE: adds a mailbox name to the user's subscription list,
 * which LSUB reads. Names are kept decoded from IMAP modified UTF-7, as LSUB
 * matches them. UnsubscribeCmd is the same command with subscribe_ false.
 */
class SubscribeCmd extends ImapCommand
{
    private String mailboxName;	    // mailbox name (UTF-7 encoded)
    protected boolean subscribe_ = true;

    SubscribeCmd(Vector v)
    {
	mailboxName = v.size() > 2 ? (String) v.elementAt(2) : null;
    }

    public boolean doCmd(LibrarySession librarySession) throws IfsException
    {
	// Missing argument
	if (mailboxName == null)
	    throw new IfsException(74012);

	// Error if not authenticated..
	if (connection.state_ != ImapConnection.AUTH_STATE &&
	    connection.state_ != ImapConnection.SELECTED_STATE)
	    throw new IfsException(74015);

	mailboxName = ImapMailboxName.utf7Decode(mailboxName);

	if (connection.subscriptionList_ == null)
	    connection.loadSubscriptionList();
	Vector list = connection.subscriptionList_;

	// An empty first entry stands for an empty stored list.
	if (list.size() > 0) {
	    String first = (String) list.firstElement();
	    if (first == null || first.length() == 0)
		list.removeElementAt(0);
	}

	if (subscribe_) {
	    if (mailboxName.length() > 0 && !list.contains(mailboxName))
		list.addElement(mailboxName);
	}
	else
	    list.removeElement(mailboxName);

	connection.saveSubscriptionList(list);
	return true;
    }
}
