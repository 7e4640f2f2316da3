/* Stand-in for the repository's Transaction: a token for one begun transaction. */
package oracle.ifs.common;

public class Transaction
{
}
