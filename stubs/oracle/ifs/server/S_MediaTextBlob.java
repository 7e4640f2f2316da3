/* Stand-in for the repository's S_MediaTextBlob: content media whose text is indexed. */
package oracle.ifs.server;

import java.io.IOException;
import java.io.Reader;

import oracle.ifs.common.IfsException;

public class S_MediaTextBlob extends S_Media
{
  public S_MediaTextBlob(S_LibrarySession session) { super(session); }

  /** Stores the reader's text as the indexed text of the content. */
  public void setIndexedContent(Long contentId, Reader reader, Object unused) throws IfsException
  {
    StringBuilder text = new StringBuilder();
    char[] buffer = new char[4096];
    try
    {
      for (int n; (n = reader.read(buffer)) >= 0; ) text.append(buffer, 0, n);
      reader.close();
    }
    catch (IOException e)
    {
      throw new IfsException(0, e);
    }
    m_Session.setIndexedText(contentId, text.toString());
  }
}
