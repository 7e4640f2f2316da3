/* Stand-in for the repository's S_TieExtendedUserProfile: the base of a user profile class written
 * by a product. */
package oracle.ifs.server;

public class S_TieExtendedUserProfile extends S_LibraryObject
{
  public S_TieExtendedUserProfile(S_LibrarySession session, S_LibraryObjectData data) { super(session, data); }

  public S_TieExtendedUserProfile(S_LibrarySession session, Long classId) { super(session, classId); }
}
