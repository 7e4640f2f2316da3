/* Stand-in for the repository's Versions: the version string of the repository stand-in. */
package oracle.ifs.release;

public class Versions
{
  public static String getServerVersionString() { return "1.0 (repository stand-in)"; }
}
