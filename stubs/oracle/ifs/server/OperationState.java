/* Stand-in for the repository's OperationState: the operation in progress (insert, update, copy). */
package oracle.ifs.server;

public class OperationState
{
  public final String operation;
  public OperationState(String operation) { this.operation = operation; }
}
