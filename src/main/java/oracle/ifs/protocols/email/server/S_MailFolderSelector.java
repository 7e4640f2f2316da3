/*
 * Selects mail folders using the folder selector unchanged; the two constructors forward the
 * session and, optionally, an id value.
 */
package oracle.ifs.protocols.email.server;

import oracle.ifs.common.IfsException;
import oracle.ifs.server.S_FolderSelector;
import oracle.ifs.server.S_LibrarySession;

public class S_MailFolderSelector extends S_FolderSelector 
{
    public S_MailFolderSelector(S_LibrarySession session)
    {
        super(session);
    }

    public S_MailFolderSelector(S_LibrarySession session, Long idValue)
                                 throws IfsException
    {
        super(session, idValue);
    }
}
