package oracle.ifs.protocols.email.imap4.server;

import java.util.Date;
import java.util.NoSuchElementException;
import java.util.Vector;

/** This class represents a Clock object used for timing events.
  */
class ImapClock extends Vector implements Runnable {
  // Singleton class: only one instance of it
  // Stores timers for future execution and wakes and executes them on time.
  static ImapClock clock = new ImapClock();
  Thread thread;

  static {
    clock.thread = new Thread(clock, "Clock");
    clock.thread.setDaemon(true); // die when there's no more user threads
    clock.thread.start();
  }
  private ImapClock() {}

  /** Adds an ImapTimer element to this Clock Class.
    * @param timer Is of type ImapTimer
    */
  synchronized void addElement(ImapTimer timer) {
      // This is a binary search over timers kept sorted by time, with min starting at -1 and max
      // at size(). A timer equal to an existing one goes right after it. For example, with 10, 20,
      // 30, inserting 25 ends with min=1 and is placed at index 2.
      int min=-1;
      int max=size();
      int i=(min+max)/2;
      // binary search insertion of element into Vector, based on timer.time
      while (max-min > 1) {
	  ImapTimer curElement;
	  curElement= (ImapTimer)elementAt(i);

	  if (timer.after(curElement))
	      min=i;
	  else if (timer.before(curElement))
	      max=i;
	  else
	      min=max=i;
	  i=(min+max)/2;
      }
      insertElementAt(timer, min + 1);
      // min < 0 means the new timer is now first, so run is woken to recompute its sleep.
      if (min < 0) // the new cursor is next cursor!
	  thread.interrupt(); // reset thread timer
  }

  public void run () {
      long delay;
      Date curDate;
      Thread t;
      ImapTimer firstElement;

      for (;;) {
	  try {
	      for (;;) {
		  curDate = new Date();
		  if (size() == 0) {
		      // An empty clock sleeps an hour unless addElement interrupts it first.
		      Thread.sleep(3600000);
		      continue;
		  }
		  // throws NoSuchElementException if there is no element
		  for (firstElement = (ImapTimer)firstElement();
		       !firstElement.after(curDate);
		       firstElement = (ImapTimer)firstElement()) {
		      removeElement(firstElement);
		      // Asynchronously "interrupt" the expiry action
		      firstElement.setDate(null); // don't enter clock again
		      // Each expired timer runs on its own thread, so a slow action does not hold back
		      // later timers.
		      t = new Thread(firstElement, "ImapTimer" + firstElement.tag);
		      t.start();
		  }
		  delay = firstElement.getTime() - curDate.getTime();
		  Thread.sleep(delay);
	      }
	  } catch (InterruptedException e) { // added a new element
	  } catch (NoSuchElementException e) { // empty Vector
	  }
      }
  }
}
