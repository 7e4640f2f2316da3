/* Stand-in for the repository's ExtendedUserProfileDefinition. */
package oracle.ifs.beans;

import oracle.ifs.common.IfsException;

public class ExtendedUserProfileDefinition extends LibraryObjectDefinition
{
  public ExtendedUserProfileDefinition() throws IfsException { setClassname("EXTENDEDUSERPROFILE"); }

  public ExtendedUserProfileDefinition(LibrarySession session) throws IfsException
  {
    this();
    m_Session = session;
  }
}
