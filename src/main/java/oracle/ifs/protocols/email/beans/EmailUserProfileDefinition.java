package oracle.ifs.protocols.email.beans;

import oracle.ifs.beans.ExtendedUserProfileDefinition;
import oracle.ifs.beans.LibrarySession;
import oracle.ifs.common.IfsException;

/**
 *  Definition bean for Internet mail user profiles.
 */

public class EmailUserProfileDefinition extends ExtendedUserProfileDefinition
{

/**
 * Constructs a definition for an e-mail user profile.
 *
 * @exception IfsException set classname of definition
 */

public EmailUserProfileDefinition()
    throws IfsException
{
super();
// This is the same class name the EMAILUSERPROFILE collection resolver searches on.
setClassname("EMAILUSERPROFILE");
}


/**
 * Constructs a definition for an e-mail user profile.
 *
 * @param session connection to server to create object
 *
 * @exception IfsException set classname of definition exception
 */

public EmailUserProfileDefinition(LibrarySession session)
    throws IfsException
{
// Calling this() sets the class name first; the session is stored only afterwards.
this();
m_Session = session;
}


}
