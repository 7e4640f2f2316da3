/* Stand-in for the repository's AccessLevel: a set of permission bits. */
package oracle.ifs.common;

public class AccessLevel
{
  private final long m_Bits;
  public AccessLevel(long bits) { m_Bits = bits; }
  public long getBits() { return m_Bits; }
}
