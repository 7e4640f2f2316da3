/* Stand-in for the repository's S_TieDocument: the base of a document class written by a product. */
package oracle.ifs.server;

public class S_TieDocument extends S_Document
{
  public S_TieDocument(S_LibrarySession session, S_LibraryObjectData data) { super(session, data); }

  public S_TieDocument(S_LibrarySession session, Long classId) { super(session, classId); }
}
