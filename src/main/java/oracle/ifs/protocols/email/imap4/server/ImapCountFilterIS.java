package oracle.ifs.protocols.email.imap4.server;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that gives at most count bytes of the stream beneath it
 * and then reports end of stream. It is laid over the client socket to read
 * one literal, so close() reads and discards what is left of the count and
 * never closes the socket stream: the next command starts right after it.
 */
class ImapCountFilterIS extends FilterInputStream
{
  private int count_;

  ImapCountFilterIS(InputStream in, int count)
  {
    super(in);
    count_ = count;
  }

  public int read() throws IOException
  {
    if (count_ <= 0)
    {
      return -1;
    }
    int result = in.read();
    if (result < 0)
    {
      count_ = 0;
    }
    else
    {
      count_--;
    }
    return result;
  }

  public int read(byte[] b, int off, int len) throws IOException
  {
    if (count_ <= 0)
    {
      return -1;
    }
    if (len > count_)
    {
      len = count_;
    }
    int result = in.read(b, off, len);
    if (result < 0)
    {
      count_ = 0;
    }
    else
    {
      count_ -= result;
    }
    return result;
  }

  public long skip(long n) throws IOException
  {
    if (n > count_)
    {
      n = count_;
    }
    long result = in.skip(n);
    count_ -= (int)result;
    return result;
  }

  public int available() throws IOException
  {
    int result = in.available();
    return (result > count_) ? count_ : result;
  }

  /**
   * Discards the rest of the count; the stream beneath stays open.
   */
  public void close() throws IOException
  {
    byte[] buffer = new byte[1024];
    while (read(buffer, 0, buffer.length) >= 0)
    {
    }
  }
}
