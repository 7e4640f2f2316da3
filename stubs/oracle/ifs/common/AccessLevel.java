/* Stand-in for the repository's AccessLevel: a set of permission bits (the stand-in grants access by ownership alone). */
package oracle.ifs.common;

public class AccessLevel
{
  public AccessLevel(long bits) { }
}
