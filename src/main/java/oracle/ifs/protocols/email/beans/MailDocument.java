package oracle.ifs.protocols.email.beans;

import oracle.ifs.beans.LibrarySession;
import oracle.ifs.beans.PublicObject;
import oracle.ifs.beans.TieDocument;
import oracle.ifs.common.AttributeValue;
import oracle.ifs.common.IfsException;
import oracle.ifs.server.S_LibraryObjectData;

/**
 *  Describes an Internet file document that represents mail messages.
 *  You may want to validate that a particular document is indeed a
 *  mail message. You can do this by checking for the existence of the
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

public class MailDocument
    extends TieDocument
    implements MailObject
{

/**
 * MailDocumentDefinition passes this name to setClassname.
 */
public static final String CLASS_NAME = "MAILDOCUMENT";



/**
 * Protected, so only subclasses and this package can construct it; the arguments go straight to
 * TieDocument.
 */
protected MailDocument(LibrarySession session, Long libraryId,
        Long classId, S_LibraryObjectData data)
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
// The name is given in upper case to suit the upper-case lookup.
AttributeValue av = getAttributeByUpperCaseName(
    "MESSAGEOBJECT");
// A missing attribute gives null rather than an exception, so a null result tells callers the
// document is not a mail message.
PublicObject po = (av == null ? null :
    (PublicObject)av.getPublicObject(m_Session));
return po;
}


}
