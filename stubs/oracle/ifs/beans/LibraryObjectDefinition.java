/* Stand-in for the repository's LibraryObjectDefinition: the class, name and attributes of an
 * object to create or of changes to make. */
package oracle.ifs.beans;

import java.util.Enumeration;
import java.util.Hashtable;

import oracle.ifs.common.AttributeValue;
import oracle.ifs.common.IfsException;
import oracle.ifs.server.S_LibraryObjectDefinition;

public class LibraryObjectDefinition
{
  protected LibrarySession m_Session;
  private String m_Classname;
  private String m_Name;
  private final Hashtable m_Attributes = new Hashtable();

  public LibraryObjectDefinition() { }

  public LibraryObjectDefinition(LibrarySession session) { m_Session = session; }

  public void setClassname(String name) throws IfsException { m_Classname = name; }

  public void setName(String name) throws IfsException { m_Name = name; }

  public void setAttribute(String name, AttributeValue value) throws IfsException
  {
    m_Attributes.put(name.toUpperCase(), value);
  }

  /** The server side of this definition. */
  S_LibraryObjectDefinition toServerDefinition() throws IfsException
  {
    S_LibraryObjectDefinition def = new S_LibraryObjectDefinition();
    def.classname = m_Classname;
    def.name = m_Name;
    for (Enumeration e = m_Attributes.keys(); e.hasMoreElements(); )
    {
      String name = (String) e.nextElement();
      def.setAttribute(name, (AttributeValue) m_Attributes.get(name));
    }
    return def;
  }
}
