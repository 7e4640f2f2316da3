/* Stand-in for the repository's PublicObjectDefinition. */
package oracle.ifs.beans;

import java.util.Date;

import oracle.ifs.common.IfsException;
import oracle.ifs.server.S_LibraryObjectDefinition;

public class PublicObjectDefinition extends LibraryObjectDefinition
{
  private Date m_CreateDate;

  public PublicObjectDefinition() { }

  public PublicObjectDefinition(LibrarySession session) { super(session); }

  public void setExplicitCreateDate(Date date) { m_CreateDate = date; }

  S_LibraryObjectDefinition toServerDefinition() throws IfsException
  {
    S_LibraryObjectDefinition def = super.toServerDefinition();
    def.createDate = m_CreateDate;
    return def;
  }
}
