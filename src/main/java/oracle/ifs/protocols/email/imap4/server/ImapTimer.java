package oracle.ifs.protocols.email.imap4.server;

import java.lang.reflect.Method;
import java.util.Date;

/**
 * A timer run by ImapClock: the Date it holds is the time it fires at, and
 * when it fires the clock runs it on a thread of its own, which invokes the
 * given method on the target (the idle logout of an ImapConnection).
 * Timers are equal only to themselves, so removing one from the clock never
 * removes another that fires at the same millisecond.
 */
class ImapTimer extends Date implements Runnable
{
  private static int unique_ = 0;

  int tag;

  private Object target_;
  private Method method_;
  private Object[] args_;
  private boolean destroyed_;

  ImapTimer(Object target, Method method, Object[] args)
  {
    target_ = target;
    method_ = method;
    args_ = args;
    destroyed_ = false;
    synchronized (ImapTimer.class)
    {
      tag = ++unique_;
    }
  }

  /**
   * (Re)schedule the timer to fire delay milliseconds from now.
   */
  void setDelay(int delay)
  {
    synchronized (ImapClock.clock)
    {
      // The clock keeps its timers sorted by time: take this one out before
      // its time changes.
      ImapClock.clock.removeElement(this);
      if (destroyed_)
      {
        return;
      }
      setTime(System.currentTimeMillis() + delay);
      ImapClock.clock.addElement(this);
    }
  }

  /**
   * Set the time the timer fires at. The clock passes null when it takes a
   * timer out to fire it: the timer is then out of the clock until setDelay
   * schedules it again.
   */
  void setDate(Date date)
  {
    if (date != null)
    {
      setTime(date.getTime());
    }
  }

  /**
   * Unschedule the timer for good.
   */
  void destroy()
  {
    synchronized (ImapClock.clock)
    {
      destroyed_ = true;
      ImapClock.clock.removeElement(this);
    }
  }

  public void run()
  {
    if (destroyed_)
    {
      return;
    }
    try
    {
      method_.invoke(target_, args_);
    }
    catch (Exception e)
    {
      // The target handles its own errors; a failed call leaves nothing to undo.
    }
  }

  public boolean equals(Object o)
  {
    return this == o;
  }

  public int hashCode()
  {
    return System.identityHashCode(this);
  }
}
