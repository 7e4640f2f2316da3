/* Stand-in for the repository's S_Attribute: an attribute definition of a class (DATATYPE,
 * DATALENGTH). */
package oracle.ifs.server;

public class S_Attribute extends S_LibraryObject
{
  public S_Attribute(S_LibrarySession session, S_LibraryObjectData data) { super(session, data); }
}
