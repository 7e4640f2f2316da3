package oracle.ifs.protocols.email.imap4.server;

import java.util.Vector;

/**
 * Handles UNSUBSCRIBE: removes a mailbox name from the user's subscription
 * list. See SubscribeCmd.
 */
class UnsubscribeCmd extends SubscribeCmd
{
    UnsubscribeCmd(Vector v)
    {
	super(v);
	subscribe_ = false;
    }
}
