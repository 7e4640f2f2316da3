/* Stand-in for the repository's FolderRestrictQualification: the searched objects must be filed in the start folder, or (multi-level) in a folder below it down to the maximum number of levels (0: any). */
package oracle.ifs.search;

import java.util.Vector;

import oracle.ifs.beans.Folder;
import oracle.ifs.common.IfsException;

public class FolderRestrictQualification
{
  private Folder m_Start;
  private boolean m_MultiLevel = true;
  private int m_MaxLevels;
  private String m_Classname;

  public FolderRestrictQualification() { }

  public void setStartFolder(Folder folder) { m_Start = folder; }

  public void setMultiLevel(boolean multiLevel) { m_MultiLevel = multiLevel; }

  public void setMaxLevels(int levels) { m_MaxLevels = levels; }

  /** The search class (name or alias) whose objects this restricts. */
  public void setSearchClassname(String classname) { m_Classname = classname; }

  /** A recursive query (added to with, its values to withParams) names the folders whose items
   *  qualify; they are reached through folder relationships (FOLDERPATHRELATIONSHIP and subclasses). */
  String toSql(Vector with, Vector withParams, Vector params) throws IfsException
  {
    String folders = "F" + with.size();
    int levels = m_MultiLevel ? m_MaxLevels : 1;
    withParams.addElement(m_Start.getId());
    String rels = AttributeSearchSpecification.classIdList(new String[] { "FOLDERPATHRELATIONSHIP" }, withParams);
    withParams.addElement(Integer.valueOf(levels));
    withParams.addElement(Integer.valueOf(levels));
    with.addElement(folders + "(ID, LVL) AS (SELECT CAST(? AS BIGINT), 0 UNION ALL SELECT R.RIGHTID, " + folders
        + ".LVL + 1 FROM " + folders + " JOIN REL R ON R.LEFTID = " + folders + ".ID JOIN OBJ RO ON RO.ID = R.ID "
        + "WHERE RO.CLASSID IN (" + rels + ") AND (? = 0 OR " + folders + ".LVL + 1 < ?))");
    String items = AttributeSearchSpecification.classIdList(new String[] { "FOLDERPATHRELATIONSHIP" }, params);
    return m_Classname + ".ID IN (SELECT R.RIGHTID FROM REL R JOIN OBJ RO ON RO.ID = R.ID WHERE RO.CLASSID IN ("
        + items + ") AND R.LEFTID IN (SELECT ID FROM " + folders + "))";
  }
}
