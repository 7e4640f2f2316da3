/* Stand-in for the repository's FreeFormQualification: a condition given as SQL, over the search classes' aliases, each naming the public-object table (OBJ). */
package oracle.ifs.search;

public class FreeFormQualification
{
  private String m_Sql;

  public FreeFormQualification() { }

  public void setSqlExpression(String sql) { m_Sql = sql; }

  /** The given SQL, as written. */
  String toSql() { return "(" + m_Sql + ")"; }
}
