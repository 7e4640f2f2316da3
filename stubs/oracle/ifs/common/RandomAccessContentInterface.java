/* Stand-in for the repository's RandomAccessContentInterface: reads content at an offset. */
package oracle.ifs.common;

public interface RandomAccessContentInterface
{
  int read(long position, byte[] buffer, int offset, int length) throws IfsException;
}
