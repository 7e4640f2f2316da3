package oracle.ifs.protocols.email.renderer;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Encodes the base stream as Base64 (RFC 2045 6.8): every three bytes become four characters, an
 * unfinished last group is padded with '=', and every line of 76 characters, the last one too,
 * ends with CR LF.
 */
public class Base64FilterInputStream extends FilterInputStream
{

  private static final String ALPHABET =
    "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

  /**
   * One encoded group plus a line end; outIndex_ is the next character to hand out.
   */
  private byte[] out_ = new byte[6];
  private int outIndex_ = 0;
  private int outEnd_ = 0;

  private byte[] group_ = new byte[3];
  /**
   * Characters already on the current output line.
   */
  private int lineLength_ = 0;

  //
  // Constructor
  //
  public Base64FilterInputStream(InputStream baseStream)
  {
    super(baseStream);
  }

  /**
   * The encoded size of size bytes of content. For example, 100 bytes give 136 characters on 2
   * lines, so 140 bytes.
   */
  public static long size(long size)
  {
    long result = (size + 2) / 3 * 4;

    return (result + (result + 75) / 76 * 2);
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
   * Encodes the next (up to) three base bytes into out_; leaves it empty at the end, after the
   * last line has been ended.
   */
  private void encodeNext() throws IOException
  {
    int count = 0;
    int read;

    outIndex_ = 0;
    outEnd_ = 0;
    // A base read may return fewer bytes than asked for, so read until the group is full.
    while (count < 3 && (read = in.read(group_, count, 3 - count)) >= 0)
    {
      count += read;
    }

    if (count == 0)
    {
      if (lineLength_ > 0)
      {
        put('\r');
        put('\n');
        lineLength_ = 0;
      }
      return;
    }

    int bits = (group_[0] & 0xff) << 16;
    if (count > 1)
      bits |= (group_[1] & 0xff) << 8;
    if (count > 2)
      bits |= (group_[2] & 0xff);

    put(ALPHABET.charAt((bits >> 18) & 0x3f));
    put(ALPHABET.charAt((bits >> 12) & 0x3f));
    put((count > 1) ? ALPHABET.charAt((bits >> 6) & 0x3f) : '=');
    put((count > 2) ? ALPHABET.charAt(bits & 0x3f) : '=');

    // 76 is a multiple of 4, so a group never spans two lines.
    lineLength_ += 4;
    if (lineLength_ >= 76)
    {
      put('\r');
      put('\n');
      lineLength_ = 0;
    }
  }

  private void put(int chr)
  {
    out_[outEnd_++] = (byte) chr;
  }
}
