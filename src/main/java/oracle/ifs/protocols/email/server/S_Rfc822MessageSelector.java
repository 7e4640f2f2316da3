package oracle.ifs.protocols.email.server;

import oracle.ifs.common.IfsException;
import oracle.ifs.server.S_DocumentSelector;
import oracle.ifs.server.S_LibrarySession;

/**
 * This class is needed to let the protocols get to the selector data that is
 * used for RFC822MESSAGE documents.
 */
public class S_Rfc822MessageSelector extends S_DocumentSelector
{
    // Constructors.
    
    public S_Rfc822MessageSelector(S_LibrarySession session)
    {
        super(session);
    }
    
    /**
     * Both constructors only hand their arguments to S_DocumentSelector; this class adds no state
     * or behaviour.
     */
    public S_Rfc822MessageSelector(S_LibrarySession session, Long classId)
        throws IfsException
    {
        super(session, classId);
    }
}
