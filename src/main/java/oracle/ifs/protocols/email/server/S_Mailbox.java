/*
 * Marks mailboxes as versionable on top of the folder behavior; unlike the mail folder and message
 * classes it has no pre-copy override, so copies follow the inherited folder steps.
 */
package oracle.ifs.protocols.email.server;

import oracle.ifs.common.IfsException;
import oracle.ifs.server.S_LibraryObjectData;
import oracle.ifs.server.S_LibrarySession;
import oracle.ifs.server.S_TieFolder;

public class S_Mailbox extends S_TieFolder {

    public S_Mailbox(S_LibrarySession session, S_LibraryObjectData data)
                          throws IfsException
    {
        super(session, data);
    }

    public S_Mailbox(S_LibrarySession session, Long idValue)
                          throws IfsException
    {
        super(session, idValue);
    }

    public boolean isVersionable() throws IfsException {
        trace(1, 8,
              "S_Mailbox.isVersionable");

              return true;
    }
}
