/* Stand-in for the content repository's IfsException: an error code, its arguments and a cause;
 * the text comes from the repository's IFS-nnnnn bundle and the extended bundles. */
package oracle.ifs.common;

public class IfsException extends Exception
{
  private static boolean s_Verbose;
  private final int m_Code;
  private final Object[] m_Args;

  public IfsException(int code) { this(code, null, (Throwable) null); }
  public IfsException(int code, Object[] args) { this(code, args, (Throwable) null); }
  public IfsException(int code, Exception cause) { this(code, null, cause); }
  public IfsException(int code, Object[] args, Exception cause) { this(code, args, (Throwable) cause); }
  public IfsException(int code, Object[] args, Object source) { this(code, args, (Throwable) null); }

  private IfsException(int code, Object[] args, Throwable cause)
  {
    super(cause);
    m_Code = code;
    m_Args = args;
  }

  public static void setVerboseMessage(boolean verbose) { s_Verbose = verbose; }

  public int getErrorCode() { return m_Code; }

  /** True when this exception or one it wraps carries the code. */
  public boolean containsErrorCode(int code)
  {
    for (Throwable t = this; t != null; t = t.getCause())
    {
      if (t instanceof IfsException && ((IfsException) t).m_Code == code) return true;
    }
    return false;
  }

  public String getMessage() { return getLocalizedMessage(Localizer.getDefault()); }

  public String getLocalizedMessage() { return getMessage(); }

  public String getLocalizedMessage(Localizer localizer)
  {
    String msg = localizer.format("IFS-" + m_Code, m_Args);
    if (s_Verbose && getCause() != null) msg += "; " + getCause();
    return msg;
  }
}
