/* Stand-in for the repository's IfsEventHandler: told of events on a folder it registered for. */
package oracle.ifs.common;

public interface IfsEventHandler
{
  void handleEvent(IfsEvent event) throws IfsException;
}
