/*
 * Checks a mail address with SMTP VRFY and reports through stdout and the exit status. main splits
 * arg[1] at '@' into recip= and domain= parameters, keeps arg[0], and runs a Vrfy on a new thread.
 * run connects to the SMTP server on localhost at the configured port, issues VRFY, prints a
 * rewritten address on a definite answer and exits the JVM with 0 or 75. initializeConnection,
 * vrfy and done share the socket, streams and connectionUp_ flag, and vrfy sends nothing unless
 * the connection came up.
 */
package oracle.ifs.protocols.email.smtp;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ProtocolException;
import java.net.Socket;

import oracle.ifs.common.BaseMain;

public class Vrfy extends BaseMain
{
  private static final boolean DEBUG = false;
  
  Socket           socket_;
  BufferedReader   fp_in_;
  BufferedWriter   fp_out_;
  boolean          connectionUp_ ;
  /**
   * Read from the parameter table after the base constructor has built it; -1 when no port
   * parameter is given.
   */
  private int      smtpPort_ = super.m_parametertable.getInteger("port", -1);

  /**
   * 0 is used when the server gave a definite answer, 75 for everything else.
   */
  private static final int EX_OK        = 0;
  private static final int EX_TMPFAIL   = 75;

  public Vrfy( String[] args )
  {
    super(args);
  }

   
  public static void main(String arg[]) {
          String[] newArg = new String[3];
          String address = arg[1];
          int x = address.indexOf('@');
          newArg[0] = arg[0];
          newArg[1] = "recip=" + address.substring(0 , x);
          newArg[2] = "domain=" + address.substring(x+1);
          Thread worker = new Thread(new Vrfy(newArg));
          worker.start();
  }
  
  public void run(){
          boolean result = false;
          int exitStat = Vrfy.EX_TMPFAIL;
          String recip = super.m_parametertable.getString("recip");
          String domain = super.m_parametertable.getString("domain");
  
          boolean dottedDomain = false;
  
          // A trailing dot is removed for the VRFY but remembered, so the printed line for an
          // unknown address keeps it.
          if(domain.endsWith("."))
          {
                  dottedDomain = true;
                  domain = domain.substring(0,domain.length() - 1);
          }
  
          String emailAddr = recip + "@" + domain;
  
          try
          {
                  connectionUp_  = false;
                  // A failed connection leaves connectionUp_ false, so vrfy returns the transient
                  // code and the exit status is 75.
                  connectionUp_  = initializeConnection();
  
                  switch(vrfy(emailAddr))
                  {
                          // Positive and permanent negative replies are both definite answers and
                          // exit 0; the permanent case only marks the address unknown.
                          case SmtpReply.POS_COMPLETION: // positive completion
                                  result = true;
                                  // success !!!
                                  exitStat = EX_OK;
                                  break;
                          case SmtpReply.NEG_COMPLETION_PERMANENT: // negative permanent
                                  result = false;
                                  // success !!.
                                  exitStat = EX_OK;
                                  break;
					
                          default:
                                  //system needs to exit with an error code.  This should help qmail.
                                  exitStat = EX_TMPFAIL;
                                  break;
                  }
  
          }
          catch (ProtocolException ioe) {}
          catch (IOException ioe) {}
  
          if(exitStat == EX_OK)
          {
                  System.out.println(recip + "< @ " + domain + (result ? ".IFS:"+smtpPort_+">" : (dottedDomain ? ".>" : ">")));
          }
  
          // QUIT is sent before System.exit ends the JVM.
          done();
  		  System.exit(exitStat);
  }
  
  SmtpReply doSend (String msg) throws IOException
  {
    fp_out_.write(msg);
    fp_out_.flush();
    return new SmtpReply(fp_in_);
  }

  /* ************************************************************
   * Function: initializeConnection
   * Description: Initialize the SMTP connection with the peer server.
   * Parameters: 
   * Return Value:
   *              TRUE - The system is up and ready to start sending
   *              data.
   *              FALSE - The system is down .. and cannot send out data.
   * Notes:
   * ************************************************************ */
  public boolean initializeConnection() throws IOException
  {
    boolean result;
    // I/O failures while connecting or reading the greeting are caught and reported as false.
    try 
    {
      socket_     = new Socket ("localhost", smtpPort_);
      fp_in_      = new BufferedReader (
                          new InputStreamReader(socket_.getInputStream()));
      fp_out_     = new BufferedWriter (
                          new OutputStreamWriter(socket_.getOutputStream()));
  
      SmtpReply reply = new SmtpReply(fp_in_);
  
      switch (reply.type)
      {
        case SmtpReply.POS_COMPLETION: // positive completion
          reply = doSend ("HELO localhost\r\n");
          switch (reply.type)
          {
            case SmtpReply.POS_COMPLETION: // positive completion
              result = true;
              break;
            default:
              result = false;
              break;
          }
          break;
        default:
          result = false;
      }
    } catch (IOException e)
    {
		result = false;
    }
    return result;
  }
  
  /*
   * Function: done
   * Description:  
   *    Sends QUIT and closes the connection.
   * Parameters:
   * Return Value:
   * ************************************************************ */
  public void done ()
  {
    // Clearing the flag first makes a second call a no-op; failures from QUIT or close are
    // swallowed.
    if (connectionUp_)
    {
      connectionUp_ = false;
      try {
        doSend ("QUIT\r\n");
      } catch (IOException e) {}
  
      try {
        if (socket_ != null)
                socket_.close();
      } catch (IOException e) {}
      
      fp_in_ = null;
      fp_out_ = null;
      socket_ = null;
    }
  }

  public int vrfy (String address) throws IOException, ProtocolException
  {
    // Starting from the transient code makes a down connection read as a temporary failure in run.
    int result = SmtpReply.NEG_COMPLETION_TRANSIENT; // negative transient unless the server answers
    //
    // First check to ensure the connection is up.
    // 
    if (connectionUp_)
    {
       SmtpReply reply = doSend ("Vrfy " + address + "\r\n");
       result = reply.type;

       // The three reply categories above are returned as they are; any other reply closes the
       // connection and throws ProtocolException, which run turns into exit status 75.
       switch (reply.type)
       {
               //
               // Positive completion responses -- continue processing
               // 
               case SmtpReply.POS_COMPLETION:
               //
               // Negative Permanent -- also continue processing
               //
               case SmtpReply.NEG_COMPLETION_PERMANENT: 
               //
               // Negative transient responses -- also continue processing
               // 
               case SmtpReply.NEG_COMPLETION_TRANSIENT:
                       break;
               //
               // For all other response codes, assume connection is screwed
               //
               default:
                       //properly close the socket.
                       if (socket_ != null)
                               socket_.close();
                       fp_in_  = null;
                       fp_out_ = null;
                       socket_ = null;	       
                       connectionUp_ = false;
                       throw new ProtocolException();
               }
    }
    return result;
  }
}
