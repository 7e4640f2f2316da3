/* Stand-in for the repository's DocumentDefinition: a document and the content object that holds
 * its content. */
package oracle.ifs.beans;

import java.io.InputStream;

import oracle.ifs.common.IfsException;
import oracle.ifs.server.S_LibraryObjectDefinition;

public class DocumentDefinition extends PublicObjectDefinition
{
  private ContentObjectDefinition m_ContentDefinition;

  public DocumentDefinition() throws IfsException { setClassname("DOCUMENT"); }

  public DocumentDefinition(LibrarySession session) throws IfsException
  {
    this();
    m_Session = session;
  }

  public void setContentObjectDefinition(ContentObjectDefinition def) throws IfsException
  {
    m_ContentDefinition = def;
  }

  public void setContentStream(InputStream stream) throws IfsException
  {
    if (m_ContentDefinition == null) m_ContentDefinition = new ContentObjectDefinition(m_Session);
    m_ContentDefinition.setContentStream(stream);
  }

  S_LibraryObjectDefinition toServerDefinition() throws IfsException
  {
    S_LibraryObjectDefinition def = super.toServerDefinition();
    if (m_ContentDefinition != null) def.setSystemOption("ContentObjectDefinition", m_ContentDefinition.toServerDefinition());
    return def;
  }
}
