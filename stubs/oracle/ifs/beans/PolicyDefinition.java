/* Stand-in for the repository's PolicyDefinition. */
package oracle.ifs.beans;

import oracle.ifs.common.IfsException;

public class PolicyDefinition extends LibraryObjectDefinition
{
  public PolicyDefinition() throws IfsException { setClassname("POLICY"); }

  public PolicyDefinition(LibrarySession session) throws IfsException
  {
    this();
    m_Session = session;
  }
}
