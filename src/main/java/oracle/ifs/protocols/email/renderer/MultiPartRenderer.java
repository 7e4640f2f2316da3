/*
 * Builds the stream for a multipart message or body part from the rightward relationships of the
 * message object. Each body-part relationship is rendered through MimeBodyRenderer and prefixed
 * with its stored MIME header. Folder-path relationships supply preamble and postamble documents,
 * read as raw content. The streams go into a vector whose first slot is the preamble or null and
 * whose last slot is the postamble or null. MultiStreamFilterInputStream receives that vector plus
 * the boundary through the render options map, which also carries the summed "SIZE".
 */
package oracle.ifs.protocols.email.renderer;

import java.io.InputStream;
import java.io.Reader;
import java.util.Hashtable;
import java.util.Vector;

import oracle.ifs.common.AttributeValue;
import oracle.ifs.common.IfsException;
import oracle.ifs.common.RandomAccessContentInterface;
import oracle.ifs.common.Transaction;
import oracle.ifs.protocols.email.server.S_BodyPartRelationship;
import oracle.ifs.protocols.email.server.S_Message;
import oracle.ifs.server.S_Document;
import oracle.ifs.server.S_FolderPathRelationship;
import oracle.ifs.server.S_LibraryObject;
import oracle.ifs.server.S_LibrarySession;
import oracle.ifs.server.S_PropertyBundle;
import oracle.ifs.server.S_PublicObject;
import oracle.ifs.server.S_Relationship;
import oracle.ifs.server.renderers.Renderer;

public class MultiPartRenderer implements Renderer
{

  // Debug flag
  private static final boolean DEBUG = false;
 
  /**
   * Session passed to every nested renderer and used for all attribute reads.
   */
  private S_LibrarySession session_;

  //
  // Constructor
  //
  public MultiPartRenderer(S_LibrarySession s)
  {

    session_ = s;

  } // End Constructor

  //
  // Implementation of oracle.ifs.server.renderers.Renderer
  //
  public RandomAccessContentInterface renderAsRandomAccessContent(S_LibraryObject lo, boolean writable, Hashtable renderOptions)
                                                    throws IfsException
  {

    // Only renderAsStream produces content; this form returns null.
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
    long size = 0;
    InputStream result = null;
    InputStream subStream = null;
    Transaction newTransaction=null;
    S_LibraryObject postamble = null;
    S_LibraryObject preamble = null;
    int maxIndex = 0;
    boolean gotPreamble = false;
    boolean gotPostamble = false;
    
    try
    {

      S_PublicObject smessage;
      AttributeValue attr = null;
      
      // Need to get the parameters and also whether there's a pre or
      // post amble
      if (slo instanceof S_Message)
      {

        smessage = (S_PublicObject)slo;
        attr = smessage.getAttribute("CONTENTTYPEPARAMETERS");

      } // End if
      else if (slo instanceof S_BodyPartRelationship)
      {
        
        S_BodyPartRelationship bpr = (S_BodyPartRelationship)slo;
        attr = bpr.getAttribute("RIGHTOBJECT");
        // For a body part the children hang off the right object, but the content-type parameters
        // sit on the relationship itself.
        smessage = (S_PublicObject)attr.getPublicObject(session_);
        attr = bpr.getAttribute("MIMECONTENTTYPEPARAMETERS");
        
      } // End else if
      else
      {

        smessage = null;

      } // End else

      // Get the parameters
      S_PropertyBundle params = null;

      // The parameters are a property bundle; its BOUNDARY value is handed on below as the
      // "BOUNDARY" option.
      params = (S_PropertyBundle)attr.getPublicObject(session_);

      attr = params.getPropertyValue("BOUNDARY");
      String boundary = attr.getString(session_);

      Vector bodyStreams = new Vector();
      Long sizeObject;

      S_Relationship [] relationships =
        smessage.getRightwardRelationships("RELATIONSHIP", null);
      // A null relationship array counts as no parts, which leaves only null preamble and
      // postamble slots.
      int length = relationships == null ? 0 : relationships.length;
      for (int j = 0; j < length; j++)
      {

        StringBuffer header = null;
        S_Relationship curRelationship = relationships[j];
        if (curRelationship instanceof S_BodyPartRelationship)
        {

          // Remember whether the caller asked for a size before the child overwrites the entry.
          sizeObject = null;
          if (renderOptions != null)
            sizeObject = (Long)renderOptions.get("SIZE");

          // The first body part seen with no preceding document reserves slot 0 as an empty
          // preamble.
          if (! gotPreamble)
          {
            
            // No Preamble found
            bodyStreams.addElement(null);
            gotPreamble = true;
            
          } // End if

          Renderer subRenderer = new MimeBodyRenderer(session_);

          // Reset to 0 so the child measures only this part instead of adding to a running value.
          // The key must stay present for the child to compute a size.
          if ( (renderOptions != null) && (sizeObject != null) )
            renderOptions.put("SIZE", new Long(0));

          subStream = subRenderer.renderAsStream(curRelationship, renderOptions);

          attr = curRelationship.getAttribute("MIMEHEADER");
          String [] headerArray = attr.getStringArray(session_);

          header = new StringBuffer();
          if (headerArray != null)
          {
            
            for (int i = 0; i < headerArray.length; i++)
            {

              // Null header entries are skipped; the others are concatenated without any
              // separator.
              if ( headerArray[i] != null )
              {

                header.append(headerArray[i]);

              } // End if
            } // End for
            
          } // End if

          // Each part stream starts with its stored MIME header lines, appended as stored (save the
          // Content-Transfer-Encoding line of a body MimeBodyRenderer re-encodes), then a CRLF for
          // the blank line before the part body.
          subStream = new StringStreamFilterInputStream(subStream,
                                                        MimeBodyRenderer.sentHeader(header,
                                                          curRelationship.getAttribute("MIMECONTENTTYPE").getString(session_),
                                                          curRelationship.getAttribute("MIMECONTENTTRANSFERENCODING").getString(session_))
                                                        + "\r\n",
                                                        renderOptions);

          if ( (renderOptions != null) && (sizeObject != null) )
          {

            // The header wrapper has already added the header's byte length, so this reads the
            // part's full size. Example: a 120-byte rendered body under a 40-byte header adds 160.
            sizeObject = (Long)renderOptions.get("SIZE");
            size += sizeObject.longValue();

          } // End if

          bodyStreams.addElement(subStream);

        } // End if
        else if (curRelationship instanceof S_FolderPathRelationship)
        {

          // Get the right object's content stream
          attr = curRelationship.getAttribute("RIGHTOBJECT");
          S_PublicObject curObject = (S_PublicObject)attr.getPublicObject(session_);

          // Preamble and postamble documents go out raw, and their content size always counts
          // toward the total.
          subStream = ((S_Document)curObject).getContentStream();
          size += ((S_Document)curObject).getContentSize();

          bodyStreams.addElement(subStream);

          // A document before any body part is the preamble; a later one becomes the postamble.
          if (gotPreamble)
          {
            
            gotPostamble = true;
            
          } // End if
          else
          {
            
            gotPreamble = true;
            
          } // End else
          
        } // End else if

      } // End for

      // Now account for the possibility that there was no preamble or postamble
      if (! gotPreamble )
        bodyStreams.addElement(null);

      // These fills keep the slot layout when there were no parts or no trailing document.
      if (! gotPostamble )
        bodyStreams.addElement(null);

      // The total is written back whenever an options map was supplied, even if no size was asked
      // for.
      if (renderOptions != null)
        renderOptions.put("SIZE", new Long(size));
      else
      {

        // A fresh map lets the boundary reach MultiStreamFilterInputStream when the caller passed
        // no options.
        renderOptions = new Hashtable();

      } // End else

      renderOptions.put("BOUNDARY", boundary);

      result = new MultiStreamFilterInputStream(bodyStreams, renderOptions);

      newTransaction = null;

    } // End try
    finally
    {


      if (newTransaction != null)
      {

        session_.abortTransaction(newTransaction);

      } // End if

    } // End finally

    return (result);

  } // End renderAsStream()

}
