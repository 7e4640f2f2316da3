package oracle.ifs.protocols.email.beans;

import oracle.ifs.beans.FolderDefinition;
import oracle.ifs.beans.LibrarySession;
import oracle.ifs.common.IfsException;

/**
 *  Definition bean for mail folders.
 */

public class MailFolderDefinition 
    extends FolderDefinition
    implements MailObjectDefinition
{

/**
 * Constructs a definition for a mail folder.
 *
 * @exception IfsException set classname of definition
 */

public MailFolderDefinition()
    throws IfsException
{
super();
// Uses the shared constant so the definition and MailFolder agree on the class name.
setClassname(MailFolder.CLASS_NAME);
}


/**
 * Constructs a definition for a mail folder.
 *
 * @param session connection to server to create object
 *
 * @exception IfsException set classname of definition exception
 */

public MailFolderDefinition(LibrarySession session)
    throws IfsException
{
// Calling this() sets the class name first; the session is stored afterwards.
this();
m_Session = session;
}



}
