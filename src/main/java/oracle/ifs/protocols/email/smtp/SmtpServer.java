/*
 * Runs the SMTP protocol service on top of MailServer. main reads the service name and schema
 * password from the parameter table, starts the library service, then initializes and starts a
 * server. preRun builds the SmtpListener that run starts on its own thread; run then loops over
 * handleRequests, processEvents and waitServer until a stop is requested, and shuts down and joins
 * the listener before returning. postRun lets the listener clean up and disconnects the session,
 * and updateDynamicProperties publishes the listener's session counts and port as properties, all
 * of them reported read-only.
 */
package oracle.ifs.protocols.email.smtp;

import oracle.ifs.beans.LibraryService;
import oracle.ifs.beans.LibrarySession;
import oracle.ifs.common.AttributeValue;
import oracle.ifs.common.IfsException;
import oracle.ifs.common.ParameterTable;

public class SmtpServer extends MailServer
{
  private SmtpListener listener_;

  private String m_ServerName;

  public SmtpServer() throws IfsException
  {
  }

  // Starts up the SmtpServer service
  public static void main (String[] args) throws Exception
  {
    IfsException.setVerboseMessage (true);
    ParameterTable pt      = new ParameterTable(args, "parameterfile");
    String ifsServiceName  = pt.getString("IFS.SERVER.PROTOCOL.SMTP.Service");
        
    String ifsPassword     = pt.getString("IFS.SERVER.PROTOCOL.SMTP.SchemaPassword");
    LibraryService.startService(ifsServiceName, ifsPassword);
        
    SmtpServer server = new SmtpServer();
    
    server.initialize("Smtp", ifsServiceName, ifsPassword, pt, null, 6);
    server.start();
  }

  public void initialize() throws Exception
  {
    try 
    { 
      log (4, "Initializing");
      ParameterTable pt = getParameterTable();
      // ServerName defaults to SmtpServer when absent; any failure is logged and rethrown so
      // initialization does not go on half done.
      m_ServerName  = pt.getString("ServerName",  "SmtpServer");
    }
    catch (Exception ex)
    { 
      log (4, ex);
      throw ex;
    }
  }

  public void preRun() throws Exception
  {
    super.preRun();
    // The listener must exist before run, which starts it as a thread, and before
    // updateDynamicProperties and postRun, which call into it.
    listener_ = new SmtpListener(this,getParameterTable());
    listener_.preRun();
  }

  public void run()
  {
      LibrarySession session = null;
      Thread listenerThread = null;
      try {
	// Start the listener as a separate thread.
	listenerThread = new Thread (listener_);
	listenerThread.start();

          // An exception inside one pass is logged and the loop continues, so a failing request
          // does not stop the server; only stopRequested ends the loop.
          while (!stopRequested())
          {
              try 
              {
                  // Finally, handle some requests
                  log (6, "Start of handle loop");

                  handleRequests();
		  processEvents();

                  log (6, "Done processing");
                  waitServer();
              }
              catch (Throwable ex) { 
                  log (4, ex);
              }
          }
	// Shutting down and joining the listener means run returns only after the listener thread has
	// ended.
	listener_.shutdown();
	log(6,"Waiting for the listener thread");
	listenerThread.join();
	log(6,"Listener thread is dead");
      }
      catch (Throwable e)
      {
         log(4, e);
      }
  }

  public void postRun()
  {
    try {
      listener_.postRun();
      disconnectSession();
    } catch (IfsException ie) {
      log(4,ie);
    }
  }

  /**
   * Server requests are logged and otherwise ignored.
   */
  public void handleRequest (Long serverRequestNumber) throws IfsException
  {
    log( 6, "Server request " + serverRequestNumber + " ignored");
  }

  public void updateDynamicProperties() throws Exception
  {
    AttributeValue av = null;

    // Publishes the listener's free and active session counts and its port, each as a named
    // property change.
    int freeSessions = listener_.getFreeSessionCount();
    int activeSessions = listener_.getActiveSessionCount();

    // Set the active LibrarySession counts
    av = AttributeValue.newAttributeValue(freeSessions);
    av.setName("FreeLibrarySessionCount");
    handlePropertyChangeRequest(av);
    av = AttributeValue.newAttributeValue(activeSessions);
    av.setName("ActiveLibrarySessionCount");
    handlePropertyChangeRequest(av);

    // Set the "Port" property during runtime
    int port = listener_.getPort();
    av = AttributeValue.newAttributeValue(port);
    av.setName("Port");
    handlePropertyChangeRequest(av);
  }

  public boolean isPropertyReadonly (String propertyName) throws IfsException
  {
    // The base check still runs and can throw, but its answer is discarded: every property is
    // reported read-only.
    super.isPropertyReadonly(propertyName);
    return true;
  }

  protected void handlePropertyChangeRequest(AttributeValue av) throws Exception
  {
      super.handlePropertyChangeRequest(av);
  }

}
