package oracle.ifs.protocols.email.imap4.server;

import java.io.InputStream;

/**
 * A literal too large to be read into a String. It is left on the client
 * socket and handed on as a stream of exactly size() bytes; the bytes are
 * read from the socket once, by whoever reads is().
 */
class InputStreamHolder
{
  private InputStream is_;
  private int size_;

  InputStreamHolder(InputStream is, int size)
  {
    is_ = new ImapCountFilterIS(is, size);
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
