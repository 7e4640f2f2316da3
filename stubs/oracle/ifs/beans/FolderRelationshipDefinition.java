/* Stand-in for the repository's FolderRelationshipDefinition. */
package oracle.ifs.beans;

import oracle.ifs.common.IfsException;

public class FolderRelationshipDefinition extends LibraryObjectDefinition
{
  public FolderRelationshipDefinition() throws IfsException { setClassname("FOLDERPATHRELATIONSHIP"); }

  public FolderRelationshipDefinition(LibrarySession session) throws IfsException
  {
    this();
    m_Session = session;
  }
}
