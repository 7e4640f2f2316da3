/*
 * Makes mail folders versionable and, on copy, runs the inherited folder pre-copy step before
 * calling clonePublicObjectAttribute for MESSAGEOBJECT, the same pattern the message class uses.
 */
package oracle.ifs.protocols.email.server;

import oracle.ifs.common.IfsException;
import oracle.ifs.server.OperationState;
import oracle.ifs.server.S_LibraryObjectData;
import oracle.ifs.server.S_LibraryObjectDefinition;
import oracle.ifs.server.S_LibrarySession;
import oracle.ifs.server.S_TieFolder;

public class S_MailFolder extends S_TieFolder {

    public S_MailFolder(S_LibrarySession session, S_LibraryObjectData data)
                          throws IfsException
    {
        super(session, data);
    }

    public S_MailFolder(S_LibrarySession session, Long idValue)
                          throws IfsException
    {
        super(session, idValue);
    }

    /**
     * Always answers true after the trace call, whatever the folder's state.
     */
    public boolean isVersionable() throws IfsException {
        trace(1, 8,
              "S_MailFolder.isVersionable");

        return true;
    }

    /***************************************************************************
     *  clone/link MESSAGEOBJECT
    **************************************************************************/
    public void extendedPreCopy(OperationState opState,
                                   S_LibraryObjectDefinition sdef)
                                   throws IfsException {
        super.extendedPreCopy(opState, sdef);
        // Runs after super.extendedPreCopy, so any copy preparation the parent makes on sdef is
        // already done when MESSAGEOBJECT is processed.
        clonePublicObjectAttribute(opState, sdef, "MESSAGEOBJECT");
    }
}
