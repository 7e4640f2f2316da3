/*
 * Selects body part relationships through the folder path relationship selector, adding only
 * constructors that hand their session, and optionally a starting id, to it.
 */
package oracle.ifs.protocols.email.server;

import oracle.ifs.common.IfsException;
import oracle.ifs.server.S_FolderPathRelationshipSelector;
import oracle.ifs.server.S_LibrarySession;

public class S_BodyPartRelationshipSelector
      extends S_FolderPathRelationshipSelector
{
   public S_BodyPartRelationshipSelector(S_LibrarySession session)
   {
      super(session);
   }
   
   public S_BodyPartRelationshipSelector(S_LibrarySession session,
                                         Long idValue)
                                         throws IfsException
   {
      super(session, idValue);
   }
}
