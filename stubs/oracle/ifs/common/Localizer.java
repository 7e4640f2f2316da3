/* Stand-in for the repository's Localizer: finds IFS-nnnnn texts for a locale in the extended
 * bundles first, then in the repository's own bundle (oracle.ifs.common.IfsResources). */
package oracle.ifs.common;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

public class Localizer
{
  private static final Localizer s_Default = new Localizer(null);
  private static final Vector s_Bundles = new Vector();
  private final Locale m_Locale;

  /** A localizer for the locale; null follows the JVM's default locale. */
  public Localizer(Locale locale) { m_Locale = locale; }

  public java.util.Locale getLocale() { return m_Locale; }

  public static Localizer getDefault() { return s_Default; }

  public void addExtendedResourceBundle(String name)
  {
    if (!s_Bundles.contains(name)) s_Bundles.addElement(name);
  }

  public void setExtendedResourceBundles(String[] names)
  {
    for (int i = 0; i < names.length; i++) addExtendedResourceBundle(names[i]);
  }

  public String getCharEncoding() { return "UTF-8"; }

  String format(String key, Object[] args)
  {
    Locale locale = (m_Locale == null) ? Locale.getDefault() : m_Locale;
    Vector names = new Vector(s_Bundles);
    names.addElement("oracle.ifs.common.IfsResources");
    for (int i = 0; i < names.size(); i++)
    {
      try
      {
        String text = ResourceBundle.getBundle((String) names.elementAt(i), locale).getString(key);
        return key + ": " + ((args == null) ? text : MessageFormat.format(text, args));
      }
      catch (MissingResourceException e) { }
    }
    return key;
  }
}
