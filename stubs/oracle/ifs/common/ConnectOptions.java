/* Stand-in for the repository's ConnectOptions. */
package oracle.ifs.common;

import java.util.Locale;

public class ConnectOptions
{
  private String m_ApplicationName;
  private Locale m_Locale;

  public void setApplicationName(String name) { m_ApplicationName = name; }
  public String getApplicationName() { return m_ApplicationName; }
  public void setLocale(Locale locale) { m_Locale = locale; }
  public Locale getLocale() { return m_Locale; }
}
