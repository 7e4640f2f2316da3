/*
 * Hands messages to the SMTP server on localhost port 25 over one socket that stays open across
 * deliveries. The constructor opens the connection, checks the greeting and sends HELO, then looks
 * up the two renderer policies that deliver uses to turn a message into a byte stream. Every
 * command goes through doSend, which writes one line and blocks for the reply, and deliver walks
 * MAIL FROM, RCPT TO for the To, Cc and Bcc lists, then DATA. The fields socket_, fp_in_, fp_out_
 * and connectionUp_ are shared state: a fatal reply or I/O failure nulls the streams and clears
 * connectionUp_, after which deliver returns false without sending, and done sends QUIT and
 * closes.
 */
package oracle.ifs.protocols.email.smtp;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.Vector;

import oracle.ifs.beans.LibrarySession;
import oracle.ifs.beans.Policy;
import oracle.ifs.common.Collection;
import oracle.ifs.common.IfsException;
import oracle.ifs.management.domain.Server;
import oracle.ifs.protocols.email.beans.Message;
import oracle.ifs.protocols.email.beans.MessageInterface;
import oracle.ifs.protocols.email.beans.Rfc822Message;

public class SmtpSender 
{
  private static final int SMTP_PORT = 25;
  private static final boolean DEBUG = false;
  
  /**
   * Socket and its text reader and writer, set together by initializeConnection and nulled
   * together whenever the connection is torn down.
   */
  Socket           socket_;
  BufferedReader   fp_in_;
  BufferedWriter   fp_out_;
  /**
   * True only after the constructor's handshake succeeded; deliver checks it first, and done uses
   * it so QUIT is sent at most once.
   */
  boolean          connectionUp_;
  /**
   * Render parameters passed to every renderAsStream call; the constructor puts Transport=true in
   * it.
   */
  Hashtable        inParam_;
  /**
   * Renderer policies looked up by name in the constructor; deliver uses MessageRenderPol_ for a
   * Message and RFC822RenderPol_ for an Rfc822Message.
   */
  Policy           RFC822RenderPol_ = null;
  Policy           MessageRenderPol_ = null;
  /**
   * Used only to log failures in deliver.
   */
  Server           baseServer_=  null;


  /**
   * The connection is opened before the policies are looked up, so an unreachable server surfaces
   * as an IOException from the constructor, while a server that rejects the greeting or HELO
   * leaves connectionUp_ false instead.
   */
  public SmtpSender (LibrarySession session, Server baseServer) 
        throws IOException, IfsException
  {
    Collection polCollection = session.getPolicyCollection();
    baseServer_ = baseServer;
    connectionUp_ = false;
    connectionUp_  = initializeConnection();
    // Set up an Input paramter table ...indicating send out.
    inParam_ = new Hashtable();
    inParam_.put("Transport", new Boolean(true));
    RFC822RenderPol_ = (Policy)polCollection.getItems (
                "DefaultContentRenderer");
    MessageRenderPol_ = (Policy)polCollection.getItems (
                "DefaultMessageRenderer");
  }


  /**
   * Writes a raw command that must already end in CRLF, flushes so the server sees it, then blocks
   * reading one reply; it needs fp_out_ and fp_in_ to be non-null.
   */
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
    boolean result = false;
    // Always connects to localhost; a refused connection throws IOException to the caller rather
    // than returning false.
    socket_     = new Socket ("localhost", SMTP_PORT);
    fp_in_      = new BufferedReader (
                          new InputStreamReader(socket_.getInputStream()));
    fp_out_     = new BufferedWriter (
                          new OutputStreamWriter(socket_.getOutputStream()));
    
    // The server's greeting is read before anything is sent, and only a positive completion
    // greeting leads on to HELO.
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
    // Closing here means a false result does not leave the socket open.
    if (!result) socket_.close();
    return result;
  }


  /**
   * Sends one RCPT TO per address and appends each address the server refuses, transiently or
   * permanently, to result, creating the vector if result is null, and returns it; a null list
   * sends nothing. Example: for {a, b} where b gets a transient failure, result gains b and a
   * stays accepted. Any reply outside those three categories tears down the connection and throws
   * ProtocolException, abandoning the remaining addresses.
   */
  private Vector sendRecipientList (String[] list, Vector result) 
                 throws IOException, ProtocolException, IfsException
  {
    if (list != null)
    {
      for (int i=0; i<list.length; i++)
      {
        String recip = list[i];
        SmtpReply reply = doSend ("Rcpt to: " + 
                        new RFC822Address(recip).addrString() + "\r\n");
        switch (reply.type)
        {
          //
          // Positive completion responses -- continue processing
          // 
          case SmtpReply.POS_COMPLETION:
              break;
    
    
          //
          // Negative transient responses -- save the recipient
          // 
          case SmtpReply.NEG_COMPLETION_TRANSIENT:
          //
          // Negative Permanent -- also save the recipient
          //
          case SmtpReply.NEG_COMPLETION_PERMANENT: 
                  if (result == null)
                          result = new Vector();
                  result.addElement(recip);
                  break;
    
          //
          // For all other response codes, assume connection is screwed
          //
          default:
                  //properly close the socket.
                  if (socket_ != null)
                          socket_.close();
                  // Nulling the streams and clearing connectionUp_ makes later deliver calls
                  // return false at once instead of writing to a closed socket.
                  fp_in_  = null;
                  fp_out_ = null;
                  socket_ = null;
                  connectionUp_ = false;
                  throw new ProtocolException();
        }
      }
    }
    return result;
  }


  /*
   * Function: done
   * Description: Sends QUIT to the SMTP server and cleans up communication
   *              with the server.
   * Parameters:
   * Return Value:
   * Notes:
   */
  public void done ()
  {
          // Clearing the flag first makes a second call a no-op; failures from QUIT or close are
          // swallowed because the connection is being dropped anyway.
          if (connectionUp_)
          {
                  connectionUp_ = false;
                  try 
                  {
                          doSend ("QUIT\r\n");
                  } catch (IOException e) {}
      
                  try 
                  {
                          if (socket_ != null)
                                  socket_.close();
                  } catch (IOException e) {}
                  
                  fp_in_ = null;
                  fp_out_ = null;
                  socket_ = null;
          }
  }


  /*
   * Function: deliver
   * Description: Deliver a message to the smtp server.
   * Parameters: message to be delivered, list collecting rejected recipients.
   * Return Value:
   * Notes: 
   */
  public boolean deliver (MessageInterface msg, Vector badRecipientList) 
                throws IOException, ProtocolException
  {
    // Returns true only when the connection is up, MAIL FROM and DATA succeed, the server accepts
    // the body, and badRecipientList is empty at the end. badRecipientList must be non-null
    // because its size is checked last, and it is not cleared here, so addresses already in it
    // also force false.
    boolean result;
    //
    // First check to ensure the connection is up.
    // 
    if (connectionUp_)
    {
      SmtpReply reply = null;

      try 
      { // mail from
		// Only the first sender is used; with no senders the null reverse-path <> is sent.
		String [] senders = msg.getSenderList();
		if (senders != null && senders.length > 0)
			reply = doSend ("Mail From: " + 
			   new RFC822Address(senders[0]).addrString() + "\r\n");
		else
			 reply = doSend ("Mail From: <>\r\n");
      }
      catch (IOException e)
      {
        // An I/O failure on MAIL FROM leaves the socket unusable, so the connection is torn down
        // and the error is logged rather than thrown.
        if (socket_ != null)
                socket_.close();
      
        fp_in_ = null;
        fp_out_ = null;
        socket_ = null;
        connectionUp_ = false;
	baseServer_.log(4,e);
        return false;
      }
      catch(Throwable th)
      {
		// Any other failure, such as building the sender address, resets the transaction so the
		// still-open connection can take the next message.
		reply = doSend ("RSET\r\n");
		baseServer_.log(4,th);
		return false;
      }

      switch (reply.type)
      {
        //
        // Error state -- flush the message
        //
        case SmtpReply.NEG_COMPLETION_TRANSIENT:
                // A refused sender aborts only this message; RSET clears the transaction and the
                // connection stays up.
                reply = doSend ("RSET\r\n");
                return false;
        
        case SmtpReply.NEG_COMPLETION_PERMANENT:
                reply = doSend ("RSET\r\n");
                return false;
        
        case SmtpReply.POS_COMPLETION:  // positive completion
    
               	// An IfsException is ignored per list so one failing list does not stop the other
               	// two; refused addresses still collect in badRecipientList, while a
               	// ProtocolException propagates out of deliver.
               	try {
                // Send recipient list...
                	
					sendRecipientList(msg.getToList(), badRecipientList);
                } catch (IfsException e) {
                }
    
                try {
                        sendRecipientList(msg.getCcList(), badRecipientList);
                } catch (IfsException e) {
                }
    
                try {
                        sendRecipientList(msg.getBccList(), badRecipientList);
                } catch (IfsException e) {
                }



                //DATA command...
                reply = doSend ("DATA\r\n");
                switch (reply.type)
                {
                  case SmtpReply.POS_INTERMEDIATE: // positive intermediate
                          // Flushes the writer before bytes go straight to the socket's output
                          // stream, so buffered command text cannot interleave with the message
                          // body.
                          fp_out_.flush();
                          // Copy the remainder of the message...
                          
                          InputStream is = null;
			  try {
                            // The render policy is chosen by the concrete message type, and
                            // inParam_ carries Transport=true to the renderer.
                            if (msg instanceof Message)
                              is = ((Message)msg).renderAsStream(
                                    MessageRenderPol_.getOperation(),
                                    MessageRenderPol_.getName(), 
                                    inParam_);
                            else if (msg instanceof Rfc822Message)
                              is = ((Rfc822Message)msg).renderAsStream(
                                    RFC822RenderPol_.getOperation(),
                                    RFC822RenderPol_.getName(), 
                                    inParam_);
    
                        
                          // The wrapper's lineStart answer after the copy tells whether the body
                          // ended on a line boundary.
                          SmtpFilterInputStream fp_msg_in = new SmtpFilterInputStream(is);
    
                          byte[] send_buffer = new byte[1024];
                          int    nBytes;
    
                          // Copies in 1024-byte chunks until read returns a negative count; a
                          // 2500-byte body goes out as 1024, 1024 and 452 bytes.
                          while ((nBytes = fp_msg_in.read (send_buffer)) >= 0)
                          {
                                  socket_.getOutputStream().write (
                                          send_buffer, 0, nBytes);
                          }
                          send_buffer = null;
                          // The end-of-data dot must start its own line: after a complete last
                          // line only "." CRLF is needed, otherwise a CRLF is sent first to end
                          // the partial line.
                          if (fp_msg_in.lineStart ())
                          {
                                  reply = doSend (".\r\n");
                          } else {
                                  reply = doSend ("\r\n.\r\n");
                          }
                         if (reply.type != SmtpReply.POS_COMPLETION)
                                  result = false;
                         else
                                  result = true;
		  } catch (IfsException ife) {
			// A render failure still sends a lone dot so the server leaves data mode, and the
			// result is false.
			baseServer_.log(4,ife );
                                  // Terminate the output file...
                        	reply = doSend (".\r\n");
				result = false;
			} finally {
				// The rendered stream is closed on every path out of the copy, failures included.
				if (is != null) is.close();
			}
			 break;
           
                  // A refusal of DATA resets the transaction and leaves the connection usable.
                  case SmtpReply.NEG_COMPLETION_TRANSIENT:
			 reply = doSend ("RSET\r\n");
			 result = false;
                         break;
                  default:
			 reply = doSend ("RSET\r\n");
			 result = false;
			 break;
                }
                break; //from the positive completion case.
    
        //
        // For all other response codes, assume connection is screwed
        //
        default:
                // Any other reply to MAIL FROM is treated as a broken connection: it is torn down,
                // and later deliver calls return false at once.
                if (socket_ != null)
                        socket_.close();
              
                fp_in_ = null;
                fp_out_ = null;
                socket_ = null;
                connectionUp_ = false;
                return false; // Connection is screwed anyways.
      }
    } else {
      result = false;
    }
    // A refused recipient makes the result false even when the server accepted the message for the
    // others.
    if (badRecipientList.size() == 0)
    {
      return result;
    }
    else
    {
      return false;
    }
  }

  /**
   * Returns the local host's address while a socket exists, and null after teardown or when the
   * host name cannot be resolved.
   */
  public InetAddress getLocalAddress()
  {
    InetAddress ia = null;
    if (socket_ != null)
    {
      try
      {
        socket_.getInetAddress();
        ia = InetAddress.getLocalHost();
      } 
      catch (UnknownHostException ue) {}
    }
    return ia;
  }

}
