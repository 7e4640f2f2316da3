package oracle.ifs.protocols.email.server;

import oracle.ifs.common.IfsException;
import oracle.ifs.server.S_ContentObjectSelector;
import oracle.ifs.server.S_LibrarySession;

/**
 * This class is needed to let the protocols get to the selector data that is
 * used for RFC822MESSAGE documents.
 */
public class S_Rfc822ContentObjectSelector extends S_ContentObjectSelector
{
    // Constructors.
    
    protected S_Rfc822ContentObjectSelector(S_LibrarySession session)
    {
        super(session);
    }
    
    /**
     * Both constructors only hand their arguments to S_ContentObjectSelector; this class adds no
     * state or behaviour.
     */
    protected S_Rfc822ContentObjectSelector(S_LibrarySession session, Long classId)
        throws IfsException
    {
        super(session, classId);
    }
}
