package oracle.ifs.protocols.email.smtp;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The sending side of an SMTP DATA transfer. Yields the message text with a second '.' added
 * before each '.' that starts a line, so that no line of the message reads as the terminating
 * ".". A line starts at the beginning of the text and after each '\n'.
 */
public class SmtpFilterInputStream extends FilterInputStream
{
  // True when nothing has been delivered yet or the last byte delivered was '\n'
  private boolean lineStart_ = true;

  // The added '.' is still to be delivered
  private boolean dotPending_ = false;

  //
  // Constructor
  //
  public SmtpFilterInputStream(InputStream baseStream)
  {
    super(baseStream);
  }

  /**
   * True when the text delivered so far ends a line, so the terminating "." can follow at once.
   */
  public boolean lineStart()
  {
    return (lineStart_);
  }

  //
  // Overridden FilterInputStream methods
  //
  public int read() throws IOException
  {
    int result;

    if (dotPending_)
    {
      dotPending_ = false;
      return ('.');
    }

    result = in.read();
    if (result < 0)
      return (-1);

    if (lineStart_ && result == '.')
      dotPending_ = true;
    lineStart_ = (result == '\n');
    return (result);
  }

  public int read(byte[] b) throws IOException
  {
    return (read(b, 0, b.length));
  }

  public int read(byte[] b, int off, int len) throws IOException
  {
    int count = 0;
    int chr = 0;

    while (count < len && (chr = read()) >= 0)
    {
      b[off + count] = (byte)chr;
      count++;
    }

    if (count == 0 && chr < 0)
      return (-1);
    return (count);
  }

}
