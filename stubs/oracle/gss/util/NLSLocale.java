/* Stand-in for NLSLocale: maps a charset name of a given kind (MIME) to the JDK's charset name. */
package oracle.gss.util;

import java.nio.charset.Charset;

public class NLSLocale
{
  private static final NLSLocale s_Instance = new NLSLocale();

  public static NLSLocale getInstance() { return s_Instance; }

  /** The JDK name of the charset; null when the JDK does not know it. */
  public String getJavaCharset(int kind, String name)
  {
    try
    {
      return Charset.forName(name).name();
    }
    catch (Exception e)
    {
      return null;
    }
  }
}
