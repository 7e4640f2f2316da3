/*
 * Extends the user profile so that each insert and update checks the EMAILADDRESS attribute with
 * CheckEmailAddress after the inherited pre-insert or pre-update work. An address that fails the
 * check throws IfsException 10104 carrying the address, while a missing or null attribute passes
 * without a check.
 */
package oracle.ifs.protocols.email.server;

import oracle.ifs.common.AttributeValue;
import oracle.ifs.common.IfsException;
import oracle.ifs.protocols.email.beans.CheckEmailAddress;
import oracle.ifs.server.OperationState;
import oracle.ifs.server.S_LibraryObjectData;
import oracle.ifs.server.S_LibraryObjectDefinition;
import oracle.ifs.server.S_LibrarySession;
import oracle.ifs.server.S_TieExtendedUserProfile;

public class S_EmailUserProfile extends S_TieExtendedUserProfile {

    public S_EmailUserProfile(S_LibrarySession session,
                              S_LibraryObjectData data)
                              throws IfsException
    {
        super(session, data);
    }

    public S_EmailUserProfile(S_LibrarySession session, Long classId)
                              throws IfsException
    {
        super(session, classId);
    }

    protected void extendedPreInsert(OperationState opState,
                                     S_LibraryObjectDefinition def)
                                     throws IfsException
    {
        // The inherited pre-insert work runs before validation, so a bad address is reported only
        // after that work is done.
        super.extendedPreInsert(opState, def);
        
        // Validate the email address
        validateEmailAddress(def);
    }

    protected void extendedPreUpdate(OperationState opState,
                                     S_LibraryObjectDefinition def)
                                     throws IfsException
    {
        super.extendedPreUpdate(opState, def);

        // Validate the email address
        validateEmailAddress(def);
    }

    private void validateEmailAddress(S_LibraryObjectDefinition def)
                                      throws IfsException
    {
        AttributeValue emailAddressAv = def.getAttribute("EMAILADDRESS");
        // Skipping an absent or null value lets a profile be stored without an email address.
        if (emailAddressAv != null && !emailAddressAv.isNullValue())
        {
            String emailAddress = emailAddressAv.getString(m_Session);
            verifyLegalEmailAddress(emailAddress);
        }
    }

    private void verifyLegalEmailAddress(String emailAddress)
                                         throws IfsException
    {
        // A false result from the checker becomes error 10104 with the rejected address as its one
        // argument.
        if(!CheckEmailAddress.validateEmailAddress(emailAddress))
            throw new IfsException(10104, new Object[] {emailAddress}, this);
    }
}
