/* Stand-in for the repository's S_Document: a public object with a content object. Its insert
 * reads the definition's content stream, so that the bytes are stored with the content object. */
package oracle.ifs.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import oracle.ifs.common.ContentStreamSerializer;
import oracle.ifs.common.IfsException;

public class S_Document extends S_PublicObject
{
  public S_Document(S_LibrarySession session, S_LibraryObjectData data) { super(session, data); }

  public S_Document(S_LibrarySession session, Long classId) { super(session, classId); }

  protected void extendedPreInsert(OperationState os, S_LibraryObjectDefinition def) throws IfsException
  {
    S_LibraryObjectDefinition cdef = (S_LibraryObjectDefinition) def.getSystemOption("ContentObjectDefinition");
    ContentStreamSerializer css = (cdef == null) ? null : (ContentStreamSerializer) cdef.getSystemOption("ContentStream");
    if (css != null && css.getContentStream() != null)
    {
      try
      {
        InputStream in = css.getContentStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) >= 0; ) out.write(buffer, 0, n);
        cdef.content = out.toByteArray();
      }
      catch (IOException e)
      {
        if (e.getCause() instanceof IfsException) throw (IfsException) e.getCause();
        throw new IfsException(12601, e);
      }
    }
  }

  public S_ContentObject getContentObject() throws IfsException
  {
    Long id = getAttribute("CONTENTOBJECT").getReferencedId();
    return (id == null) ? null : (S_ContentObject) m_Session.getObject(id);
  }

  public long getContentSize() throws IfsException
  {
    S_ContentObject co = getContentObject();
    return (co == null) ? 0 : co.getContentSize();
  }

  public InputStream getContentStream() throws IfsException
  {
    S_ContentObject co = getContentObject();
    return new java.io.ByteArrayInputStream((co == null) ? new byte[0] : m_Session.getContent(co.getId()));
  }
}
