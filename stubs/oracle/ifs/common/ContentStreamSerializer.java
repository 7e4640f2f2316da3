/* Stand-in for the repository's ContentStreamSerializer: the stream a new document's content is
 * read from. */
package oracle.ifs.common;

import java.io.InputStream;

public class ContentStreamSerializer
{
  private InputStream m_Stream;

  public ContentStreamSerializer(InputStream stream) { m_Stream = stream; }
  public InputStream getContentStream() { return m_Stream; }
  public void setContentStream(InputStream stream) { m_Stream = stream; }
}
