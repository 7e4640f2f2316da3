/*
 * Makes mail documents report themselves as versionable and, when one is copied, run the inherited
 * pre-copy step and then apply clonePublicObjectAttribute to its MESSAGEOBJECT attribute.
 */
package oracle.ifs.protocols.email.server;

import oracle.ifs.common.IfsException;
import oracle.ifs.server.OperationState;
import oracle.ifs.server.S_LibraryObjectData;
import oracle.ifs.server.S_LibraryObjectDefinition;
import oracle.ifs.server.S_LibrarySession;
import oracle.ifs.server.S_TieDocument;

public class S_MailDocument extends S_TieDocument {
    public S_MailDocument(S_LibrarySession session, S_LibraryObjectData data)
                                 throws IfsException
    {
        super(session, data);
    }

    public S_MailDocument(S_LibrarySession session, Long classId)
                                 throws IfsException
    {
        super(session, classId);
    }

    /**
     * Returns true unconditionally; the trace call comes first and its outcome does not change the
     * result.
     */
    public boolean isVersionable() throws IfsException {
        trace(1, 8,
              "S_MailDocument.isVersionable");
              
        return true;
    }

    /***************************************************************************
     *  clone/link MESSAGEOBJECT
    **************************************************************************/
    public void extendedPreCopy(OperationState opState,
                                   S_LibraryObjectDefinition sdef)
                                   throws IfsException {
        // The parent's pre-copy work on sdef runs before MESSAGEOBJECT is handled, keeping the
        // inherited steps in their usual order.
        super.extendedPreCopy(opState, sdef);
        clonePublicObjectAttribute(opState, sdef, "MESSAGEOBJECT");
    }
}
