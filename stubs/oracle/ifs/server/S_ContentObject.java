/* Stand-in for the repository's S_ContentObject: the stored bytes of a document (keyed by this
 * object's id) and their indexed text. */
package oracle.ifs.server;

import oracle.ifs.common.IfsException;
import oracle.ifs.common.RandomAccessContentInterface;
import oracle.ifs.server.renderers.InMemoryRandomAccessContent;

public class S_ContentObject extends S_LibraryObject
{
  public S_ContentObject(S_LibrarySession session, S_LibraryObjectData data) { super(session, data); }

  public S_ContentObject(S_LibrarySession session, Long classId) { super(session, classId); }

  public Long getContentId() { return getId(); }

  public long getContentSize() throws IfsException { return m_Session.getContent(getId()).length; }

  public RandomAccessContentInterface getRandomAccessContent(boolean writable, S_LibraryObject reader)
      throws IfsException
  {
    verifyCanGetContent(this);
    setReadByUserNoCheck(true, reader);
    return new InMemoryRandomAccessContent(m_Session.getContent(getId()), writable);
  }

  /** The media holding the content; text blob media get indexed text. */
  public S_Media validateMedia(S_LibraryObjectDefinition def) throws IfsException
  {
    return new S_MediaTextBlob(m_Session);
  }

  protected void setReadByUserNoCheck(boolean hasRead, S_LibraryObject reader) throws IfsException { }

  public void verifyCanGetContent(S_ContentObject co) throws IfsException { }
}
