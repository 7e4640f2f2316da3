package oracle.ifs.protocols.email.beans;

import oracle.ifs.beans.FolderDefinition;
import oracle.ifs.beans.LibrarySession;
import oracle.ifs.common.IfsException;

/**
 *  Definition bean for IFS mailboxes.
 */

public class MailboxDefinition extends FolderDefinition
{

/**
 * Constructs a definition for a mailbox.
 *
 * @exception IfsException set classname of definition
 */

public MailboxDefinition()
    throws IfsException
{
super();
// Uses the shared constant so the definition and Mailbox agree on the class name.
setClassname(Mailbox.CLASS_NAME);
}


/**
 * Constructs a definition for a mailbox.
 *
 * @param session connection to server to create object
 *
 * @exception IfsException set classname of definition exception
 */

public MailboxDefinition(LibrarySession session)
    throws IfsException
{
// Calling this() sets the class name first; the session is stored afterwards.
this();
m_Session = session;
}


}
