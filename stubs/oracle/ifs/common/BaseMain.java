/* Stand-in for the repository's BaseMain: a command-line program whose key=value arguments (and the file named by parameterfile) are in m_parametertable. */
package oracle.ifs.common;

public abstract class BaseMain implements Runnable
{
  protected ParameterTable m_parametertable;

  public BaseMain(String[] args) { m_parametertable = new ParameterTable(args, "parameterfile"); }
}
