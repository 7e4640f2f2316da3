/*
 * Renders a stored document's raw content as an input stream and reports its content size in the
 * "SIZE" render option when that key is present. For anything that isn't a document it yields a
 * short fixed text instead. Reader and random-access rendering return null.
 */
package oracle.ifs.protocols.email.renderer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.Hashtable;

import oracle.ifs.common.IfsException;
import oracle.ifs.common.RandomAccessContentInterface;
import oracle.ifs.server.S_Document;
import oracle.ifs.server.S_LibraryObject;
import oracle.ifs.server.S_LibrarySession;
import oracle.ifs.server.renderers.Renderer;

public class OctetStreamRenderer implements Renderer
{
  
  /**
   * Session supplied at construction; it is never null once the constructor returns.
   */
  protected S_LibrarySession m_Session;

  public OctetStreamRenderer(S_LibrarySession session) throws IfsException
  {
    try {
      // The null-session IfsException is itself caught below and rethrown as error 12400 naming
      // this class, with the first exception as cause.
      if (session == null)
	throw new IfsException(19001,
			       new Object[] { "{IFS-19001-0-10}" });
      
      m_Session = session;
    }
    catch (Exception e) { 
      Object args[] = { this.getClass().getName() } ;
      throw new IfsException(12400, args, e); 
    }
  }

  public InputStream renderAsStream(S_LibraryObject lo, Hashtable params)
                           throws IfsException
  {
    InputStream result = null;    
    if (lo instanceof S_Document)
    {      
      if(params != null)
      {
        Long sizeObject = (Long)params.get("SIZE");
        // Only an existing "SIZE" key is overwritten, with the content object's size in bytes.
        if(sizeObject != null)
        {
          long length = ((S_Document)lo).getContentObject().getContentSize();
          sizeObject = new Long(length);
          params.put("SIZE",  sizeObject);
        }

      }
      result = ((S_Document)lo).getContentStream();
    }    
    else   
    {
      // Not a document: return a placeholder text stream
      ByteArrayOutputStream outbyte= new ByteArrayOutputStream();
      PrintWriter prtwtr=new PrintWriter(outbyte);
      // The placeholder bytes come from the platform default charset, and "SIZE" is left as the
      // caller set it.
      prtwtr.print("Not a document");
      prtwtr.flush();
      result= new ByteArrayInputStream(outbyte.toByteArray());
      prtwtr.close();
    }
    return result;
  }

  /**
   * Random access content is not supported for octet streams.
   *
   * @return always null
   */
  public RandomAccessContentInterface renderAsRandomAccessContent(S_LibraryObject lo, boolean writable, Hashtable renderOptions)
                                                    throws IfsException
  {
    return null;
  } // end renderAsRandomAccessContent
  
  public Reader renderAsReader(S_LibraryObject lo, Hashtable renderOptions)
                          throws IfsException
  {
    // we can't return character streams for this guy
    return null;
  } // end render As Reader

  
   
  
}
