/* Stand-in for the repository's IfsEvent: a status and the id of the object it concerns. */
package oracle.ifs.common;

public class IfsEvent
{
  private final int m_Status;
  private final Long m_Id;

  public IfsEvent(int status, Long id)
  {
    m_Status = status;
    m_Id = id;
  }

  public int getEventStatus() { return m_Status; }
  public Long getId() { return m_Id; }
}
