/* Stand-in for the repository's S_TieContentObject: the base of a content object class written by a
 * product. */
package oracle.ifs.server;

public class S_TieContentObject extends S_ContentObject
{
  public S_TieContentObject(S_LibrarySession session, S_LibraryObjectData data) { super(session, data); }

  public S_TieContentObject(S_LibrarySession session, Long classId) { super(session, classId); }
}
