package oracle.ifs.protocols.email.smtp;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The receiving side of an SMTP DATA transfer. Yields a fixed string first, then the message text
 * read from the connection, with the leading '.' of each dot-stuffed line removed. The line
 * holding only "." ends the stream: it is consumed, and nothing after it is read, so the
 * connection's next command stays in the base stream. For example "a\r\n..b\r\n.\r\nNEXT" yields
 * "a\r\n.b\r\n" and leaves "NEXT" unread.
 */
public class MsgBodyFilterInputStream extends FilterInputStream
{
  // The string yielded before the message text, and how much of it is delivered
  private byte[] initialBytes_;
  private int initialIndex_ = 0;

  // True when the next byte of the base stream starts a line. DATA text starts at a line start.
  private boolean lineStart_ = true;

  // A byte already read from the base stream and not yet delivered; -1 means none is pending
  private int pending_ = -1;

  private boolean endOfStream_ = false;

  //
  // Constructor
  //
  public MsgBodyFilterInputStream(InputStream baseStream, String initialString)
  {
    super(baseStream);
    // No charset is given, so the string is encoded with the platform default.
    initialBytes_ = initialString.getBytes();
  }

  //
  // Overridden FilterInputStream methods
  //
  public int read() throws IOException
  {
    int result;

    if (initialIndex_ < initialBytes_.length)
      return (initialBytes_[initialIndex_++] & 0xFF);

    // Once the terminating line has been read, later calls return -1 without reading the base
    // stream again.
    if (endOfStream_)
      return (-1);

    if (pending_ >= 0)
    {
      result = pending_;
      pending_ = -1;
    }
    else
    {
      result = in.read();
    }

    // A '.' at a line start is either the terminating line or a stuffed dot, which is dropped.
    if (lineStart_ && result == '.')
    {
      result = in.read();
      if (result == '\n')
      {
        endOfStream_ = true;
        return (-1);
      }
      if (result == '\r')
      {
        int next = in.read();
        if (next == '\n')
        {
          endOfStream_ = true;
          return (-1);
        }
        // ".\r" followed by anything else: the dot is dropped, '\r' and the byte after it are
        // message text.
        pending_ = next;
      }
    }

    if (result < 0)
    {
      endOfStream_ = true;
      return (-1);
    }

    lineStart_ = (result == '\n');
    return (result);
  }

  public int read(byte[] b, int off, int len) throws IOException
  {
    int count = 0;
    int chr = 0;

    // Filtered one byte at a time through read(), so the base stream is never read past the
    // terminating line.
    while (count < len && (chr = read()) >= 0)
    {
      b[off + count] = (byte)chr;
      count++;
    }

    if (count == 0 && chr < 0)
      return (-1);
    return (count);
  }

  // Reset would move the base stream behind the filter's back.
  public boolean markSupported()
  {
    return (false);
  }

  // The base stream is the connection's; it stays open for the next command.
  public void close() throws IOException
  {
  }

}
