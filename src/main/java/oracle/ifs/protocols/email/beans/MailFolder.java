package oracle.ifs.protocols.email.beans;

import oracle.ifs.beans.LibrarySession;
import oracle.ifs.beans.PublicObject;
import oracle.ifs.beans.TieFolder;
import oracle.ifs.common.AttributeValue;
import oracle.ifs.common.IfsException;
import oracle.ifs.server.S_LibraryObjectData;

/**
 *  Internet file folder that represents mail messages.
 *  You may want to validate that a particular folder is indeed a
 *  mail object. You can do this by checking for the existence of the
 *  'messageobject' attribute.<P>
 *
 *
 * @see MailObject
 * @see MailObjectDefinition
 * @see MailFolder
 * @see MailFolderDefinition
 * @see MailDocument
 * @see MailDocumentDefinition
 */

public class MailFolder 
    extends TieFolder
    implements MailObject
{

/**
 * MailFolderDefinition passes this name to setClassname.
 */
public static final String CLASS_NAME = "MAILFOLDER";



/**
 * Protected, so only subclasses and this package can construct it; the arguments go straight to
 * TieFolder.
 */
protected MailFolder(LibrarySession session, Long libraryId, Long classId,
        S_LibraryObjectData data)
    throws IfsException
{
super(session, libraryId, classId, data);
}


/**
 * Gets the public object held in the MESSAGEOBJECT attribute,
 * or null if the attribute is not present.
 */

public PublicObject getMessageObject()
    throws IfsException
{
AttributeValue av = getAttributeByUpperCaseName(
    "MESSAGEOBJECT");
// A missing attribute gives null rather than an exception, so a null result tells callers the
// folder is not a mail object.
PublicObject po = (av == null ? null :
    (PublicObject)av.getPublicObject(m_Session));
return po;
}



}
