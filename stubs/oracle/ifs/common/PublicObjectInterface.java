/* Stand-in for the repository's PublicObjectInterface. */
package oracle.ifs.common;

public interface PublicObjectInterface
{
}
