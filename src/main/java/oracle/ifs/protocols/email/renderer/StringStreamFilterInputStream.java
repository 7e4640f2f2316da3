package oracle.ifs.protocols.email.renderer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.Dictionary;

/**
 * Yields a fixed string first, then the base stream's bytes. It records the combined length under
 * "SIZE" only when the dictionary already holds that key.
 */
public class StringStreamFilterInputStream extends FilterInputStream
{
 
  // Debug flag
  private static final boolean DEBUG = false;
  
  // We need two streams to construct the notion of an
  // initial string and in then followed by the base
  // stream
  private InputStream finalStream_;

  private InputStream currentStream_;

  //
  // Constructor
  //
  public StringStreamFilterInputStream(InputStream baseStream,
                                       String initialString,
                                       Dictionary dict)
  {

    super(baseStream);

    try
    {

      ByteArrayOutputStream os = new ByteArrayOutputStream();
      // No charset is given, so the string is encoded with the platform default. SIZE counts these
      // bytes, not characters.
      OutputStreamWriter ow = new OutputStreamWriter(os);
 
      ow.write(initialString);
      ow.close();
      currentStream_ = new ByteArrayInputStream(os.toByteArray());
      
      // Calculate the size of the stream as the size
      // of the base stream and the size of the inputstream
      Long sizeObject = null;

      if ( (dict != null) && ((sizeObject = (Long)dict.get("SIZE")) != null) )
      {

        long size;

        // A negative SIZE means unknown. The whole base stream is read into memory and closed, and
        // SIZE becomes the exact total: for example, 40 prefix bytes plus 1000 body bytes give
        // 1040.
        if( (size = sizeObject.longValue()) < 0 )
        {

          // Copy the original stream into a byte array
          // and reconstruct two streams based on this stream.
          // This will also obtain the size.
          byte[] buf = new byte[4096];

          os = new ByteArrayOutputStream();

          int read;

          while ((read = baseStream.read(buf)) >= 0)
          {

            os.write(buf, 0, read);

          }

          baseStream.close();

          finalStream_ = new ByteArrayInputStream(os.toByteArray());

          // Set the size...
          dict.put("SIZE", new Long(size=currentStream_.available()+finalStream_.available()));

        } // End if
        else
        {

          finalStream_ = baseStream;

          // The size is known, so only the prefix length is added: for example, SIZE 300 with a
          // 25-byte header becomes 325.
          dict.put("SIZE", new Long(currentStream_.available() +size));

        } // End else

      } // End if
      else
      {

        // Just use this one as the final stream
        finalStream_ = baseStream;

      } // End else

    }
    catch (IOException e)
    {

    }

  } // End constructor

  //
  // Overridden FilterInputStream methods
  //
  public int read(byte[] b) throws IOException
  {
    
    int result;

    // One call never spans both streams. The prefix's last bytes come back alone, and the next
    // call starts on the base stream.
    result = currentStream_.read(b);
    if (result != -1)
    {

      return (result);

    } // End if
    else
    {

      // Is there a last stream to read from?
      if (finalStream_ != null)
      {

        // Close the current one and use the last one
        if (currentStream_ != null)
          currentStream_.close();

        // After the switch finalStream_ is null, so end of the base stream returns -1 on every
        // later call and close() closes it only once.
        currentStream_ = finalStream_;
        finalStream_ = null;

        return (currentStream_.read(b));

      } // End if
      else
      {

        return (-1);

      } // End else

    } // End else

  } // End read(byte[])

  public int read(byte[] b, int off, int len) throws IOException
  {

    int result;

    result = currentStream_.read(b, off, len);
    if (result != -1)
    {

      return (result);

    } // End if
    else
    {

      // Is there a last stream to read from?
      if (finalStream_ != null)
      {

        // Close the current one and use the last one
        if (currentStream_ != null)
          currentStream_.close();

        currentStream_ = finalStream_;
        finalStream_ = null;

        return (currentStream_.read(b, off, len));

      } // End if
      else
      {

        return (-1);

      } // End else

    } // End else

  } // End read(byte[], int, int)

  public int read() throws IOException
  {

    int result;

    result = currentStream_.read();
    if (result != -1)
    {

      return (result);

    } // End if
    else
    {

      // Is there a last stream to read from?
      if (finalStream_ != null)
      {

        // Close the current one and use the last one
        if (currentStream_ != null)
          currentStream_.close();

        currentStream_ = finalStream_;
        finalStream_ = null;

        return (currentStream_.read());

      } // End if
      else
      {

        return (-1);

      } // End else

    } // End else

  } // End read()

  public int available() throws IOException
  {

    int result = finalStream_ == null ? 0 : finalStream_.available();
    // Before the switch both streams are counted; after it only the base stream, now held in
    // currentStream_.
    if (currentStream_ != finalStream_)
    {

      result += currentStream_.available();

    } // End if

    return (result);

  } // End available()

  public void close() throws IOException
  {

    // Close both streams
    if (currentStream_ != null)   currentStream_.close();
    if (finalStream_ != null)     finalStream_.close();

  } // End close()

}
