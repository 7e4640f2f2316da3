package oracle.ifs.protocols.email.renderer;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Joins the streams of a multipart entity into one body: the preamble, each body part after a
 * delimiter line, the close-delimiter and the postamble. The list holds the preamble first, the
 * postamble last and the body parts between; a missing preamble or postamble is a null entry.
 */
public class MultiStreamFilterInputStream extends FilterInputStream
{

  //
  // Constructor
  //
  /**
   * The boundary is taken from "BOUNDARY" here, because enclosing multiparts later put their own
   * into the same table. When "SIZE" is present the delimiter bytes are added to it.
   */
  public MultiStreamFilterInputStream(Vector streams, Hashtable renderOptions)
  {

    super(new SequenceInputStream(frame(streams, (String)renderOptions.get("BOUNDARY")).elements()));

    Long sizeObject = (Long)renderOptions.get("SIZE");
    if (sizeObject != null)
    {

      // Each part adds CRLF "--" boundary CRLF, the close-delimiter CRLF "--" boundary "--" CRLF;
      // without a preamble the first of them has no leading CRLF. For example, boundary "xyz"
      // with two parts and no preamble adds 9 + 9 + 11 - 2 = 27 bytes.
      int boundaryLength = ((String)renderOptions.get("BOUNDARY")).getBytes().length;
      long delimiters = (streams.size() - 2) * (long)(boundaryLength + 6) + boundaryLength + 8;
      if (streams.elementAt(0) == null)
        delimiters -= 2;

      renderOptions.put("SIZE", new Long(sizeObject.longValue() + delimiters));

    } // End if

  } // End constructor

  /**
   * Builds the list of streams read one after another: the given ones with a delimiter line before
   * each body part and the close-delimiter after the last.
   */
  private static Vector frame(Vector streams, String boundary)
  {

    Vector result = new Vector();
    InputStream preamble = (InputStream)streams.elementAt(0);
    InputStream postamble = (InputStream)streams.elementAt(streams.size() - 1);
    // The line break before a delimiter belongs to the delimiter, so it is left out only at the
    // very start of the body.
    String lineBreak = (preamble == null) ? "" : "\r\n";

    if (preamble != null)
      result.addElement(preamble);

    for (int i = 1; i < streams.size() - 1; i++)
    {

      result.addElement(new ByteArrayInputStream((lineBreak + "--" + boundary + "\r\n").getBytes()));
      result.addElement(streams.elementAt(i));
      lineBreak = "\r\n";

    } // End for

    result.addElement(new ByteArrayInputStream((lineBreak + "--" + boundary + "--\r\n").getBytes()));

    if (postamble != null)
      result.addElement(postamble);

    return (result);

  } // End frame()

}
