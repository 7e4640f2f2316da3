/*
 * Renders a stored RFC 822 message as its header lines followed by its body. A multipart message
 * is handed to MultiPartRenderer as a whole. Otherwise the body is the document named "Doc" under
 * the message folder, read through OctetStreamRenderer and re-encoded according to the transfer
 * encoding. renderAsRandomAccessContent buffers that same stream in memory.
 */
package oracle.ifs.protocols.email.renderer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Hashtable;

import oracle.ifs.common.AttributeValue;
import oracle.ifs.common.IfsException;
import oracle.ifs.common.RandomAccessContentInterface;
import oracle.ifs.server.S_Folder;
import oracle.ifs.server.S_LibraryObject;
import oracle.ifs.server.S_LibrarySession;
import oracle.ifs.server.renderers.InMemoryRandomAccessContent;
import oracle.ifs.server.renderers.Renderer;

public class RFC822Renderer implements Renderer
{

  /**
   * Session used for attribute reads and for nested renderers.
   */
  private S_LibrarySession session_;

  public RFC822Renderer(S_LibrarySession s)
  {

    session_ = s;

  } // End construcor

  public Reader renderAsReader(S_LibraryObject slo, Hashtable renderOptions) throws IfsException
  {

    return null;

  } // End renderAsReader()

  public RandomAccessContentInterface renderAsRandomAccessContent(S_LibraryObject lo, boolean writable, Hashtable renderOptions) throws IfsException
  {
    InputStream mailStream;

    final int BLOCK_SIZE = 4096;

    byte[] buff = new byte[BLOCK_SIZE];

    try
      {

	// The whole message is rendered and copied in 4096-byte blocks, so memory use grows with
	// message size.
	mailStream   = renderAsStream(lo, renderOptions);

	// Copy the rendered stream into memory
	ByteArrayOutputStream os = new ByteArrayOutputStream();

	int read;

	while ((read = mailStream.read(buff)) >= 0)
	{

	    os.write(buff, 0, read);

	}
	
	mailStream.close();
	
	return new InMemoryRandomAccessContent(os.toByteArray(), false);
      } catch(IOException e)
      {

	// A read failure gives null instead of an exception.
	return null;

      } // End catch

  } // End renderAsRandomAccessContent()

  public InputStream renderAsStream(S_LibraryObject slo, Hashtable renderOptions)
                           throws IfsException
  {

    Renderer subRenderer = null;
    InputStream subStream = null;
    StringBuffer header = null;

    AttributeValue attr = slo.getAttribute("CONTENTTYPE");
    String mimeType = attr.getString(session_);

    attr = slo.getAttribute("RFC822HEADER");
    String[] headerArray = attr.getStringArray(session_);

    header = new StringBuffer();
    // Header lines are joined as stored, with null entries skipped and no separator added.
    for (int i = 0; i < headerArray.length; i++)
    {

      if ( headerArray[i] != null )
      {

        header.append(headerArray[i]);

      } // End if

    } // End for

    // Need to handle the following types
    if (mimeType.toLowerCase().startsWith("multipart"))
    {

      // The message object itself is passed down, so MultiPartRenderer reads CONTENTTYPEPARAMETERS
      // and the relationships from it.
      subRenderer = new MultiPartRenderer(session_);
      subStream = subRenderer.renderAsStream(slo, renderOptions);

    } // End if
    else
    {

      // A non-multipart message is a folder whose body lives in the child document at path "Doc".
      S_LibraryObject subslo = ((S_Folder)slo).findPublicObjectByPath("Doc");

      subRenderer = new OctetStreamRenderer(session_);
      subStream = subRenderer.renderAsStream(subslo, renderOptions);

    } // End else

    // Obtain the encoding...
    attr = slo.getAttribute("CONTENTTRANSFERENCODING");
    String encoding = attr.getString(session_);

    Long sizeObject;

    // With any other encoding, or none, the exact size set by OctetStreamRenderer is kept.
    // MimeBodyRenderer instead forces -1 for those encodings.
    if ( (encoding != null) && (!(subRenderer instanceof MultiPartRenderer)) )
    {

      if (encoding.equalsIgnoreCase("8bit"))
      {

        // Quoted-printable length is unknown in advance, so -1 makes the header wrapper buffer and
        // measure the body.
        subStream = new QuotedPrintableInputStream(subStream);


        if (renderOptions != null)
        {

          sizeObject = (Long)renderOptions.get("SIZE");
          if (sizeObject != null)
          {

            sizeObject = new Long(-1);
            renderOptions.put("SIZE", sizeObject);

          } // End if

        } // End if

      } // End if
      else if (encoding.equalsIgnoreCase("binary"))
      {

        subStream = new Base64FilterInputStream(subStream);

        if (renderOptions != null)
        {

          sizeObject = (Long)renderOptions.get("SIZE");
          if (sizeObject != null)
          {

            // Base64 length is computed from the raw size, which keeps the size exact without
            // buffering.
            sizeObject = new Long(Base64FilterInputStream.size(sizeObject.longValue()));
            renderOptions.put("SIZE", sizeObject);

          } // End if

        } // End if

      } // End else if

    } // End if

    // The trailing CRLF ends the header block. The wrapper adds the header's byte length to SIZE.
    // A re-encoded body's Content-Transfer-Encoding line names the encoding it is sent in.
    return (new StringStreamFilterInputStream(subStream, MimeBodyRenderer.sentHeader(header, mimeType, encoding) + "\r\n", renderOptions));

  } // End renderAsStream()

}
