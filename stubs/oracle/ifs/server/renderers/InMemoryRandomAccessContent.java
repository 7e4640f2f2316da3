/* Stand-in for the repository's InMemoryRandomAccessContent: content read at an offset from bytes. */
package oracle.ifs.server.renderers;

import oracle.ifs.common.RandomAccessContentInterface;

public class InMemoryRandomAccessContent implements RandomAccessContentInterface
{
  private final byte[] m_Bytes;

  public InMemoryRandomAccessContent(byte[] bytes, boolean writable) { m_Bytes = bytes; }

  public int read(long position, byte[] buffer, int offset, int length)
  {
    if (position >= m_Bytes.length) return -1;
    int n = (int) Math.min(length, m_Bytes.length - position);
    System.arraycopy(m_Bytes, (int) position, buffer, offset, n);
    return n;
  }
}
