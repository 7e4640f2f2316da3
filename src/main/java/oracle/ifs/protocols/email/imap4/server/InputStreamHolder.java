package oracle.ifs.protocols.email.imap4.server;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * A literal too large to be kept as a String token. Its size() bytes are
 * taken off the client socket when the command is read, whether or not the
 * command goes on to use them, so the next command always starts right
 * after the literal; is() gives them as a stream.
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
    is_ = new ByteArrayInputStream(data);
    size_ = size;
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
