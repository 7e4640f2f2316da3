/* Stand-in for the repository's ContentObjectDefinition: the format, reference attributes and
 * stream of a document's content. */
package oracle.ifs.beans;

import java.io.InputStream;
import java.util.Vector;

import oracle.ifs.common.AttributeValue;
import oracle.ifs.common.ContentStreamSerializer;
import oracle.ifs.common.IfsException;
import oracle.ifs.common.ObjectReferenceAttributeValue;
import oracle.ifs.server.S_LibraryObjectDefinition;

public class ContentObjectDefinition extends LibraryObjectDefinition
{
  private InputStream m_Stream;
  private final Vector m_References = new Vector();

  public ContentObjectDefinition() throws IfsException { setClassname("CONTENTOBJECT"); }

  public ContentObjectDefinition(LibrarySession session) throws IfsException
  {
    this();
    m_Session = session;
  }

  public void setFormat(Format format) throws IfsException
  {
    setAttribute("FORMAT", AttributeValue.newAttributeValue(format));
  }

  public void setReferenceAttribute(ObjectReferenceAttributeValue value) { m_References.addElement(value); }

  void setContentStream(InputStream stream) { m_Stream = stream; }

  S_LibraryObjectDefinition toServerDefinition() throws IfsException
  {
    S_LibraryObjectDefinition def = super.toServerDefinition();
    for (int i = 0; i < m_References.size(); i++) def.setReferenceAttribute((ObjectReferenceAttributeValue) m_References.elementAt(i));
    if (m_Stream != null) def.setSystemOption("ContentStream", new ContentStreamSerializer(m_Stream));
    return def;
  }
}
