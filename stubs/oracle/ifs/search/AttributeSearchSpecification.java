/* Stand-in for the repository's AttributeSearchSpecification: what a search looks for (classes, a qualification, an order), compiled to SQL over the repository's tables. */
package oracle.ifs.search;

import java.util.Iterator;
import java.util.Vector;

import oracle.ifs.common.IfsException;
import oracle.ifs.server.S_ClassObject;

public class AttributeSearchSpecification
{
  private SearchClassSpecification m_Classes;
  private Object m_Qualification;
  private SearchSortSpecification m_Sort;

  public AttributeSearchSpecification() { }

  public void setSearchClassSpecification(SearchClassSpecification classes) { m_Classes = classes; }

  public void setSearchQualification(AttributeQualification q) { m_Qualification = q; }

  public void setSearchQualification(FolderRestrictQualification q) { m_Qualification = q; }

  public void setSearchQualification(SearchClause q) { m_Qualification = q; }

  public void setSearchSortSpecification(SearchSortSpecification sort) { m_Sort = sort; }

  /** The SQL that selects the ids of the objects found, in order; the values it needs are added to
   *  params. The public-object table (OBJ) goes by the alias of the first search class. */
  public String toSql(Vector params) throws IfsException
  {
    String alias = (String) m_Classes.m_Aliases.elementAt(0);
    String[] classes = (String[]) m_Classes.m_Classes.toArray(new String[0]);
    Vector with = new Vector();
    Vector where = new Vector();
    String sql = "SELECT " + alias + ".ID FROM OBJ " + alias + " WHERE " + alias + ".DELETED = FALSE AND "
        + alias + ".CLASSID IN (" + classIdList(classes, where) + ")";
    if (m_Qualification instanceof AttributeQualification)
      sql += " AND " + ((AttributeQualification) m_Qualification).toSql(alias, where);
    else if (m_Qualification instanceof FolderRestrictQualification)
      sql += " AND " + ((FolderRestrictQualification) m_Qualification).toSql(with, params, where);
    else if (m_Qualification instanceof SearchClause)
      sql += " AND " + ((SearchClause) m_Qualification).toSql(with, params, where);
    params.addAll(where);
    if (!with.isEmpty()) sql = "WITH RECURSIVE " + String.join(", ", with) + " " + sql;
    return sql + " ORDER BY " + ((m_Sort == null) ? "" : m_Sort.toSql(alias)) + alias + ".ID";
  }

  /** Parameter marks for the ids of the classes and all their subclasses; the ids go to params.
   *  Error 10202 for a class that does not exist. */
  static String classIdList(String[] classes, Vector params) throws IfsException
  {
    for (int c = 0; c < classes.length; c++) S_ClassObject.byName(classes[c]);
    String marks = "";
    for (Iterator i = S_ClassObject.all().iterator(); i.hasNext(); )
    {
      S_ClassObject co = (S_ClassObject) i.next();
      for (int c = 0; c < classes.length; c++)
      {
        if (co.isSubclassOf(classes[c]))
        {
          params.addElement(co.id);
          marks += (marks.length() == 0) ? "?" : ", ?";
          break;
        }
      }
    }
    return marks;
  }
}
