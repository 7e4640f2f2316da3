/*
 * Renders one stored MIME body part as a byte stream, choosing a sub-renderer from its content
 * type. Multipart types go to MultiPartRenderer on the part itself, message/rfc822 goes to
 * RFC822Renderer, and everything else goes to OctetStreamRenderer on the relationship's right
 * object. The result is re-encoded according to the stored transfer encoding and wrapped in a
 * StringStreamFilterInputStream, which settles the "SIZE" entry of the shared render options map.
 * MultiPartRenderer and RFC822Renderer also call sentHeader, so their header lines match the
 * encoding chosen here.
 */
package oracle.ifs.protocols.email.renderer;

import java.io.InputStream;
import java.io.Reader;
import java.util.Hashtable;

import oracle.ifs.common.AttributeValue;
import oracle.ifs.common.IfsException;
import oracle.ifs.common.RandomAccessContentInterface;
import oracle.ifs.protocols.email.server.S_BodyPartRelationship;
import oracle.ifs.server.S_LibraryObject;
import oracle.ifs.server.S_LibrarySession;
import oracle.ifs.server.S_PublicObject;
import oracle.ifs.server.renderers.Renderer;

public class MimeBodyRenderer implements Renderer
{
  /**
   * Session used to read attribute values and to build every sub-renderer.
   */
  private S_LibrarySession session_;

  // Debug flag
  private static final boolean DEBUG = false;

  //
  // Constructor
  //
  public MimeBodyRenderer(S_LibrarySession s)
  {

    session_ = s;

  } // End Constructor

  //
  // Implementation of oracle.ifs.server.renderers.Renderer
  //
  public RandomAccessContentInterface renderAsRandomAccessContent(S_LibraryObject lo, boolean writable, Hashtable renderOptions)
                                                    throws IfsException
  {

    // Only renderAsStream produces content; callers of this form get null.
    return null;

  } // End renderAsRandomAccessContent()

  public Reader renderAsReader(S_LibraryObject slo, Hashtable renderOptions)
                          throws IfsException
  {

    return null;

  } // End renderAsReader()

  public InputStream renderAsStream(S_LibraryObject slo, Hashtable renderOptions)
                           throws IfsException
  {

    InputStream subStream = null;
    Renderer subRenderer = null;
    AttributeValue attr   = null;
    
    attr = slo.getAttribute("MIMECONTENTTYPE");
    String mimeType = attr.getString(session_);
    // Prefix test on the lower-cased type, so any subtype and any case, such as Multipart/Mixed,
    // match.
    if (mimeType.toLowerCase().startsWith("multipart"))
    {
      
      subRenderer = new MultiPartRenderer(session_);
      subStream = subRenderer.renderAsStream(slo, renderOptions);
      
    } // End if
    else if (mimeType.toLowerCase().startsWith("message/rfc822"))
    {
      
      // Here slo must be an S_BodyPartRelationship; its right object holds the embedded message
      // that RFC822Renderer renders.
      attr = ((S_BodyPartRelationship)slo).getAttribute("RIGHTOBJECT");
      S_LibraryObject subslo = (S_PublicObject)attr.getPublicObject(session_);
      subRenderer = new RFC822Renderer(session_);
      subStream = subRenderer.renderAsStream(subslo, renderOptions);
      
    } // End else if
    else
    {
      
      attr = ((S_BodyPartRelationship)slo).getAttribute("RIGHTOBJECT");
      S_LibraryObject subslo = (S_PublicObject)attr.getPublicObject(session_);
      subRenderer = new OctetStreamRenderer(session_);
      subStream = subRenderer.renderAsStream(subslo, renderOptions);
      
    }// End else

    // Obtain the encoding...
    attr = slo.getAttribute("MIMECONTENTTRANSFERENCODING");
    String encoding = attr.getString(session_);

    Long sizeObject = null;

    // Multipart output is left as is because its parts carry their own encodings. A "SIZE" of -1
    // means the length is unknown: the final wrapper then buffers the whole stream and stores its
    // measured length.
    if ( (encoding != null) && (!(subRenderer instanceof MultiPartRenderer)) )
    {

      if (encoding.equalsIgnoreCase("8bit"))
      {
        
        // 8bit content is sent as quoted-printable, whose output length can't be computed up
        // front, hence -1 below.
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
            // Base64 output length follows from the input length, so the size stays exact without
            // buffering.
            sizeObject = new Long(Base64FilterInputStream.size(sizeObject.longValue()));
            renderOptions.put("SIZE", sizeObject);
          } // End if
          
        } // End if
        
      } // End else if
      else
      {
        
        if (renderOptions != null)
        {
          
          sizeObject = (Long)renderOptions.get("SIZE");
          if (sizeObject != null)
          {
            sizeObject = new Long(sizeObject.longValue());
            // Other encodings also get -1, which forces the wrapper to measure the rendered
            // stream.
            renderOptions.put("SIZE", new Long(-1));
          } // End if
          
        } // End if
        
      } // End else

    } // End if
    else
    {
      
      if (renderOptions != null)
      {
        sizeObject = (Long)renderOptions.get("SIZE");
        if (sizeObject != null)
        {
          sizeObject = new Long(sizeObject.longValue());
        } // End if
      } // End if
      
    } // End else

    // The prefix is empty. With "SIZE" at -1 the wrapper reads the body into memory and sets
    // "SIZE" to its byte count; otherwise it adds zero to the existing value.
    return (new StringStreamFilterInputStream(subStream, "", renderOptions));

  } // End renderAsStream()

  /**
   * The header lines as sent. A body stored as 8bit or binary goes out quoted-printable or base64
   * (see renderAsStream), so its Content-Transfer-Encoding line is replaced by one naming that
   * encoding; multipart bodies and other encodings keep their lines as stored.
   */
  static String sentHeader(StringBuffer header, String mimeType, String encoding)
  {

    // The header passes through untouched whenever renderAsStream does no re-encoding, so both
    // stay in step.
    if ( (encoding == null) || mimeType.toLowerCase().startsWith("multipart")
         || !(encoding.equalsIgnoreCase("8bit") || encoding.equalsIgnoreCase("binary")) )
      return (header.toString());

    // Example: "Content-Type: text/plain\r\nContent-Transfer-Encoding: 8bit\r\n" with encoding
    // 8bit becomes "Content-Type: text/plain\r\nContent-Transfer-Encoding: quoted-printable\r\n".
    // The (?im) flags remove matching lines in any case and at any position.
    return (header.toString().replaceAll("(?im)^Content-Transfer-Encoding:.*\r?\n", "")
            + "Content-Transfer-Encoding: "
            + (encoding.equalsIgnoreCase("8bit") ? "quoted-printable" : "base64") + "\r\n");

  } // End sentHeader()

}
