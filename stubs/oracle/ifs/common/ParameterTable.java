/* Stand-in for the repository's ParameterTable: key=value arguments, plus the entries of the properties file that one argument names (arguments win). */
package oracle.ifs.common;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

public class ParameterTable
{
  private final Hashtable m_Values = new Hashtable();

  /** Reads the key=value arguments; the value of fileKey names a properties file read as well. */
  public ParameterTable(String[] args, String fileKey)
  {
    for (int i = 0; i < args.length; i++)
    {
      int eq = args[i].indexOf('=');
      if (eq > 0) m_Values.put(args[i].substring(0, eq).trim(), args[i].substring(eq + 1));
    }
    String file = getString(fileKey);
    if (file != null)
    {
      Properties p = new Properties();
      try (Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))
      {
        p.load(in);
      }
      catch (IOException e)
      {
        throw new UncheckedIOException("Cannot read parameter file " + file, e);
      }
      for (String key : p.stringPropertyNames())
      {
        if (!m_Values.containsKey(key)) m_Values.put(key, p.getProperty(key));
      }
    }
  }

  /** The value, or null when the key is absent. */
  public String getString(String key) { return (String) m_Values.get(key); }

  public String getString(String key, String def)
  {
    String value = getString(key);
    return (value == null) ? def : value;
  }

  public int getInteger(String key, int def)
  {
    String value = getString(key);
    return (value == null) ? def : Integer.parseInt(value.trim());
  }

  public long getLong(String key, long def)
  {
    String value = getString(key);
    return (value == null) ? def : Long.parseLong(value.trim());
  }

  public boolean getBoolean(String key, boolean def)
  {
    String value = getString(key);
    return (value == null) ? def : Boolean.parseBoolean(value.trim());
  }

  /** The tokens of a list separated by commas and/or white space. */
  public static String[] parseTokenList(String list)
  {
    StringTokenizer t = new StringTokenizer(list, ", \t\r\n");
    String[] tokens = new String[t.countTokens()];
    for (int i = 0; i < tokens.length; i++) tokens[i] = t.nextToken();
    return tokens;
  }
}
