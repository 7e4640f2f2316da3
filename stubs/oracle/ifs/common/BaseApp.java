/* Stand-in for the repository's BaseApp: a command-line program (key=value arguments and the parameterfile in m_parametertable) that connects to a service as the user and password given. */
package oracle.ifs.common;

import oracle.ifs.beans.LibraryService;
import oracle.ifs.beans.LibrarySession;

public abstract class BaseApp implements Runnable
{
  protected ParameterTable m_parametertable;

  public BaseApp(String[] args) { m_parametertable = new ParameterTable(args, "parameterfile"); }

  /** The parameters user and password. */
  public CleartextCredential getCleartextCredential()
  {
    return new CleartextCredential(m_parametertable.getString("user"), m_parametertable.getString("password"));
  }

  public ConnectOptions getConnectOptions() { return new ConnectOptions(); }

  /** A session of the service named by the parameter connect (IfsDefault by default), started
   *  with the schema password of the parameter schemapassword. */
  public LibrarySession connect(CleartextCredential credential, ConnectOptions options) throws IfsException
  {
    LibraryService service = LibraryService.startService(m_parametertable.getString("connect", "IfsDefault"),
        m_parametertable.getString("schemapassword"));
    return service.connect(credential, options);
  }

  public LibrarySession connect() throws IfsException { return connect(getCleartextCredential(), getConnectOptions()); }
}
