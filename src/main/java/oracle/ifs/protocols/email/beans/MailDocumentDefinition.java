package oracle.ifs.protocols.email.beans;

import oracle.ifs.beans.DocumentDefinition;
import oracle.ifs.beans.LibrarySession;
import oracle.ifs.common.IfsException;

/**
 *  Definition bean for mail documents.
 */

public class MailDocumentDefinition
    extends DocumentDefinition
    implements MailObjectDefinition
{

/**
 * Constructs a definition for a mail document.
 *
 * @exception IfsException set classname of definition
 */

public MailDocumentDefinition()
    throws IfsException
{
super();
// Uses the shared constant so the definition and MailDocument cannot disagree on the class name.
setClassname(MailDocument.CLASS_NAME);
}


/**
 * Constructs a definition for a mail document.
 *
 * @param session connection to server to create object
 *
 * @exception IfsException set classname of definition exception
 */

public MailDocumentDefinition(LibrarySession session)
    throws IfsException
{
// Calling this() sets the class name first; the session is stored afterwards.
this();
m_Session = session;
}



}
