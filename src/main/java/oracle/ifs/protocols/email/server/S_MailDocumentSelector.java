/*
 * Selects mail documents through the document selector; it adds nothing beyond constructors that
 * pass the session and an optional id value up.
 */
package oracle.ifs.protocols.email.server;

import oracle.ifs.common.IfsException;
import oracle.ifs.server.S_DocumentSelector;
import oracle.ifs.server.S_LibrarySession;

public class S_MailDocumentSelector extends S_DocumentSelector 
{
   public S_MailDocumentSelector(S_LibrarySession session)
   {
      super(session);
   }
   
   public S_MailDocumentSelector(S_LibrarySession session, Long idValue)
                                 throws IfsException
   {
      super(session, idValue);
   }
}
