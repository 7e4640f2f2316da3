/* Stand-in for the repository's ConnectOptions. */
package oracle.ifs.common;

import java.util.Locale;

public class ConnectOptions
{
  private Locale m_Locale;

  public void setApplicationName(String name) { }
  public void setLocale(Locale locale) { m_Locale = locale; }
  public Locale getLocale() { return m_Locale; }
}
