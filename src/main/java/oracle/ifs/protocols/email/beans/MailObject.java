package oracle.ifs.protocols.email.beans;

import oracle.ifs.beans.PublicObject;
import oracle.ifs.common.IfsException;

/**
 *  Implemented by the repository objects that make up a mail message:
 *  the message itself and the folders and documents holding its parts.
 *  Each of them names the message it belongs to in its 'messageobject'
 *  attribute.<P>
 *
 *
 * @see MailObjectDefinition
 * @see Message
 * @see MailFolder
 * @see MailDocument
 */

public interface MailObject
{

/**
 * Gets the public object held in the MESSAGEOBJECT attribute, or null
 * if the attribute is not present.
 */

public PublicObject getMessageObject()
    throws IfsException;

}
