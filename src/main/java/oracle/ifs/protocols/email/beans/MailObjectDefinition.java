package oracle.ifs.protocols.email.beans;

/**
 *  Marks the definitions that create MailObjects: MessageDefinition,
 *  MailFolderDefinition and MailDocumentDefinition. It adds no methods.<P>
 *
 *
 * @see MailObject
 */

public interface MailObjectDefinition
{
}
