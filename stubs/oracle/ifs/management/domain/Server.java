/* Stand-in for the repository's Server: a server's life cycle (initialize, preRun, run, postRun), its log, its stop and timer requests and queued events. */
package oracle.ifs.management.domain;

import java.io.PrintWriter;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import oracle.ifs.common.AttributeValue;
import oracle.ifs.common.IfsEvent;
import oracle.ifs.common.IfsException;
import oracle.ifs.common.ParameterTable;

public class Server
{
  private static final Integer STOP = Integer.valueOf(1);
  private static final Integer TIMER = Integer.valueOf(4);
  private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

  private String m_Name;
  String m_ServiceName;
  String m_SchemaPassword;
  private ParameterTable m_Parameters;
  private PrintWriter m_Log = new PrintWriter(System.out, true);
  private int m_LogLevel;
  private final Vector m_Requests = new Vector();
  private final Vector m_Events = new Vector();
  private volatile boolean m_Stopping;
  private final CountDownLatch m_Done = new CountDownLatch(1);
  private Timer m_Timer;

  /** Keeps the server's name, service, parameters and log, then runs the hook initialize(). */
  public void initialize(String name, String serviceName, String schemaPassword, ParameterTable parameters,
      PrintWriter logWriter, int logLevel) throws Exception
  {
    m_Name = name;
    m_ServiceName = serviceName;
    m_SchemaPassword = schemaPassword;
    m_Parameters = parameters;
    if (logWriter != null) m_Log = logWriter;
    m_LogLevel = logLevel;
    initialize();
  }

  /** Runs preRun(), run() and postRun() on the calling thread. From now on SIGTERM or Ctrl-C
   *  makes a stop request and waits for postRun to finish. */
  public void start() throws Exception
  {
    Runtime.getRuntime().addShutdownHook(new Thread(m_Name + "-stop")
    {
      public void run()
      {
        request(STOP);
        try { m_Done.await(); } catch (InterruptedException e) { }
      }
    });
    try
    {
      preRun();
      run();
      postRun();
    }
    finally
    {
      m_Done.countDown();
    }
  }

  // ---------------------------------------------------------------- hooks of the subclasses

  public void initialize() throws Exception { }

  public void preRun() throws Exception { }

  public void run() { }

  public void postRun() { }

  /** From now on stopRequested() is true. */
  protected void handleStopRequest() throws Exception { m_Stopping = true; }

  protected void handleSuspendRequest() throws Exception { }

  protected void handleResumeRequest() throws Exception { }

  protected void handleTimerExpired() throws Exception { }

  public void processEvent(IfsEvent event) throws IfsException { }

  public boolean supportsPriority() { return true; }

  public boolean supportsSuspendResume() { return false; }

  public boolean isAgent() { return false; }

  public int getPriority() { return Thread.NORM_PRIORITY; }

  // ---------------------------------------------------------------- requests, events and the timer

  private synchronized void request(Integer kind)
  {
    if (!m_Requests.contains(kind)) m_Requests.addElement(kind);
    notifyAll();
  }

  public boolean stopRequested() { return m_Stopping; }

  /** Runs the pending requests through their hooks, in the order they came. */
  public void handleRequests() throws Exception
  {
    while (true)
    {
      Integer kind;
      synchronized (this)
      {
        if (m_Requests.isEmpty()) return;
        kind = (Integer) m_Requests.remove(0);
      }
      if (kind.equals(STOP)) handleStopRequest();
      else if (kind.equals(TIMER)) handleTimerExpired();
    }
  }

  public synchronized void queueEvent(IfsEvent event)
  {
    m_Events.addElement(event);
    notifyAll();
  }

  /** Hands each queued event to processEvent. */
  public void processEvents() throws IfsException
  {
    while (true)
    {
      IfsEvent event;
      synchronized (this)
      {
        if (m_Events.isEmpty()) return;
        event = (IfsEvent) m_Events.remove(0);
      }
      processEvent(event);
    }
  }

  /** Waits for a notify() on this server, a request, an event or the timer; returns at once when
   *  one is pending or the server is stopping. */
  public synchronized void waitServer()
  {
    if (m_Requests.isEmpty() && m_Events.isEmpty() && !m_Stopping)
    {
      try { wait(); } catch (InterruptedException e) { }
    }
  }

  /** Makes a timer request every TimerInterval seconds (parameter; 60 by default). */
  public synchronized void startTimer()
  {
    stopTimer();
    long period = 1000L * m_Parameters.getInteger("TimerInterval", 60);
    m_Timer = new Timer(m_Name + "-timer", true);
    m_Timer.schedule(new TimerTask()
    {
      public void run() { request(TIMER); }
    }, period, period);
  }

  public synchronized void stopTimer()
  {
    if (m_Timer != null) m_Timer.cancel();
    m_Timer = null;
  }

  // ---------------------------------------------------------------- properties

  public boolean isPropertyReadonly(String name) throws IfsException { return false; }

  /** A published property; the stand-in has no management console to show it. */
  protected void handlePropertyChangeRequest(AttributeValue value) throws Exception { }

  // ---------------------------------------------------------------- name, parameters and log

  public String getName() { return m_Name; }

  public ParameterTable getParameterTable() { return m_Parameters; }

  public boolean isLogged(int level) { return level <= m_LogLevel; }

  public void log(int level, String text) { log(level, text, null); }

  public void log(int level, Throwable t) { log(level, String.valueOf(t), t); }

  /** Writes a timestamped line (and the stack trace of t, if any) when level <= the log level. */
  public void log(int level, String text, Throwable t)
  {
    if (!isLogged(level)) return;
    synchronized (m_Log)
    {
      m_Log.println(LocalDateTime.now().format(TIME) + " " + m_Name + ": " + text);
      if (t != null) t.printStackTrace(m_Log);
      m_Log.flush();
    }
  }
}
