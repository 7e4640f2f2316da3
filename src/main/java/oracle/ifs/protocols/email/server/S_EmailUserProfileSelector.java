/*
 * Selects email user profiles by reusing the extended user profile selector; both constructors
 * only forward the session and, in one, an id value.
 */
package oracle.ifs.protocols.email.server;

import oracle.ifs.common.IfsException;
import oracle.ifs.server.S_ExtendedUserProfileSelector;
import oracle.ifs.server.S_LibrarySession;

public class S_EmailUserProfileSelector extends S_ExtendedUserProfileSelector {

    public S_EmailUserProfileSelector(S_LibrarySession session)
    {
        super(session);
    }
  
    public S_EmailUserProfileSelector(S_LibrarySession session, Long idValue)
                                       throws IfsException
    {
        super(session, idValue);
    }
}
