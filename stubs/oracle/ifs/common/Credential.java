/* Stand-in for the repository's Credential. */
package oracle.ifs.common;

public class Credential
{
}
