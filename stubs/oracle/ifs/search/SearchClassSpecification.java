/* Stand-in for the repository's SearchClassSpecification: the classes searched (subclasses included), each with an alias that names its table in the search's SQL. */
package oracle.ifs.search;

import java.util.Vector;

public class SearchClassSpecification
{
  final Vector m_Classes = new Vector();
  final Vector m_Aliases = new Vector();

  public SearchClassSpecification() { }

  /** The classes, each its own alias. */
  public SearchClassSpecification(String[] classes) { addSearchClasses(classes, classes); }

  public void addSearchClasses(String[] classes, String[] aliases)
  {
    for (int i = 0; i < classes.length; i++)
    {
      m_Classes.addElement(classes[i]);
      m_Aliases.addElement(aliases[i]);
    }
  }
}
