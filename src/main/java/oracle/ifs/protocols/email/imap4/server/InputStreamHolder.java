package oracle.ifs.protocols.email.imap4.server;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * A literal too large to be kept as a String token. The literal and the
 * CRLF that ends its command are taken off the client socket when the
 * command is read, whether or not the command goes on to use them, so the
 * next command always starts right after them; is() gives the literal's
 * size() bytes as a stream.
 */
class InputStreamHolder
{
  private InputStream is_;
  private int size_;

  InputStreamHolder(InputStream is, int size) throws IOException
  {
    byte[] data = new ImapCountFilterIS(is, size).readAllBytes();
    if (data.length < size)
    {
      throw new EOFException();
    }
    is_ = new ByteArrayInputStream(data, 0, size - 2);
    size_ = size - 2;
  }

  InputStream is()
  {
    return is_;
  }

  int size()
  {
    return size_;
  }
}
