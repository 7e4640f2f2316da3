/* Stand-in for the repository's SearchClause: two qualifications joined by an operator (1: AND). */
package oracle.ifs.search;

import java.util.Vector;

import oracle.ifs.common.IfsException;

public class SearchClause
{
  private final FolderRestrictQualification m_Left;
  private final FreeFormQualification m_Right;
  private final int m_Operator;

  public SearchClause(FolderRestrictQualification left, FreeFormQualification right, int operator)
  {
    m_Left = left;
    m_Right = right;
    m_Operator = operator;
  }

  String toSql(Vector with, Vector withParams, Vector params) throws IfsException
  {
    // Only operator 1 (AND) works here; the repository's SearchClause also offers OR.
    if (m_Operator != 1) throw new IfsException(19001, new Object[] { "operator " + m_Operator });
    return "(" + m_Left.toSql(with, withParams, params) + " AND " + m_Right.toSql() + ")";
  }
}
