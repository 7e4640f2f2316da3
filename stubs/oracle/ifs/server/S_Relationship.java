/* Stand-in for the repository's S_Relationship: links a left object to a right object
 * (attributes LEFTOBJECT, RIGHTOBJECT). */
package oracle.ifs.server;

public class S_Relationship extends S_LibraryObject
{
  public S_Relationship(S_LibrarySession session, S_LibraryObjectData data) { super(session, data); }

  public S_Relationship(S_LibrarySession session, Long classId) { super(session, classId); }
}
