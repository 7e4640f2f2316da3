/* Stand-in for the repository's SearchResultObject: one object a search found. */
package oracle.ifs.beans;

public class SearchResultObject
{
  private final LibraryObject m_Object;

  SearchResultObject(LibraryObject object) { m_Object = object; }

  public LibraryObject getLibraryObject() { return m_Object; }
}
