package oracle.ifs.protocols.email.renderer;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Encodes the base stream as quoted-printable (RFC 2045 6.7). CR LF pairs stay line breaks; '=',
 * control characters, bytes above 126, and a space or tab before a line end come out as "=XX";
 * lines longer than 76 characters are split with soft line breaks ("=" CR LF).
 */
public class QuotedPrintableInputStream extends FilterInputStream
{

  private static final String HEX = "0123456789ABCDEF";

  /**
   * Encoded characters are kept here until read; outIndex_ is the next one to hand out.
   */
  private byte[] out_ = new byte[8];
  private int outIndex_ = 0;
  private int outEnd_ = 0;

  /**
   * A base byte read ahead and not yet encoded, or -2 for none.
   */
  private int next_ = -2;
  /**
   * Characters already on the current output line.
   */
  private int lineLength_ = 0;

  //
  // Constructor
  //
  public QuotedPrintableInputStream(InputStream baseStream)
  {
    super(baseStream);
  }

  public int read() throws IOException
  {
    if (outIndex_ >= outEnd_)
    {
      encodeNext();
      if (outIndex_ >= outEnd_)
        return (-1);
    }
    return (out_[outIndex_++] & 0xff);
  }

  public int read(byte[] b, int off, int len) throws IOException
  {
    int count = 0;
    int chr;

    while (count < len && (chr = read()) >= 0)
    {
      b[off + count] = (byte) chr;
      count++;
    }
    // Nothing read and len > 0 means the end of the base stream.
    return ((count == 0 && len > 0) ? -1 : count);
  }

  /**
   * Encodes the next base byte into out_; leaves it empty at the end of the base stream.
   */
  private void encodeNext() throws IOException
  {
    int chr = baseRead();
    int after;

    outIndex_ = 0;
    outEnd_ = 0;
    if (chr < 0)
      return;

    if (chr == '\r' && (after = peek()) == '\n')
    {
      // A hard line break
      next_ = -2;
      put('\r');
      put('\n');
      lineLength_ = 0;
      return;
    }

    boolean encode;
    if (chr == ' ' || chr == '\t')
    {
      // Whitespace at the end of a line would be lost in transport, so it is encoded there.
      after = peek();
      encode = (after == '\r' || after == '\n' || after < 0);
    }
    else
    {
      encode = (chr == '=' || chr < 32 || chr > 126);
    }

    int length = encode ? 3 : 1;
    if (lineLength_ + length > 75)
    {
      // Soft line break: the "=" makes the line 76 characters at most.
      put('=');
      put('\r');
      put('\n');
      lineLength_ = 0;
    }
    if (encode)
    {
      put('=');
      put(HEX.charAt(chr >> 4));
      put(HEX.charAt(chr & 0x0f));
    }
    else
    {
      put(chr);
    }
    lineLength_ += length;
  }

  private void put(int chr)
  {
    out_[outEnd_++] = (byte) chr;
  }

  private int baseRead() throws IOException
  {
    int result = next_;

    if (result == -2)
      result = in.read();
    next_ = -2;
    return (result);
  }

  private int peek() throws IOException
  {
    if (next_ == -2)
      next_ = in.read();
    return (next_);
  }
}
