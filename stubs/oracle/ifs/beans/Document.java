/* Stand-in for the repository's Document: a public object with content. */
package oracle.ifs.beans;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;

import oracle.ifs.common.IfsException;
import oracle.ifs.common.RandomAccessContentInterface;
import oracle.ifs.server.S_Document;
import oracle.ifs.server.S_LibraryObjectData;

public class Document extends PublicObject
{
  protected Document(LibrarySession session, Long id, Long classId, S_LibraryObjectData data)
  {
    super(session, id, classId, data);
  }

  public ContentObject getContentObject() throws IfsException
  {
    Long id = getAttribute("CONTENTOBJECT").getReferencedId();
    return (id == null) ? null : (ContentObject) m_Session.getLibraryObject(id);
  }

  public InputStream getContentStream() throws IfsException
  {
    return ((S_Document) getServerObject()).getContentStream();
  }

  public RandomAccessContentInterface getRandomAccessContent(boolean writable) throws IfsException
  {
    return ((S_Document) getServerObject()).getContentObject().getRandomAccessContent(writable, getServerObject());
  }

  /** The indexed text of the content; the content itself when none was indexed. */
  public Reader getFilteredContent() throws IfsException
  {
    ContentObject co = getContentObject();
    String text = (co == null) ? null : m_Session.getServerSession().getIndexedText(co.getId());
    return (text != null) ? new StringReader(text) : new InputStreamReader(getContentStream());
  }
}
