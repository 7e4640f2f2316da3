/*
 * Logs in, creates a render policy, then reads the first recipient's inbox as that user and writes
 * each item's rendered content to standard output. The policy is created in its own transaction
 * before impersonation, and it is freed and that transaction completed in the final cleanup, so
 * the policy exists only for this run. The mailbox is read in a second transaction. For each
 * RFC822 message the headers and a dump of its body part tree are printed before the render; other
 * documents are rendered directly.
 */
package oracle.ifs.protocols.email.tests;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.StringTokenizer;

import oracle.ifs.beans.DirectoryUser;
import oracle.ifs.beans.Document;
import oracle.ifs.beans.Folder;
import oracle.ifs.beans.Policy;
import oracle.ifs.beans.PolicyDefinition;
import oracle.ifs.beans.PublicObject;
import oracle.ifs.common.AttributeValue;
import oracle.ifs.common.IfsException;
import oracle.ifs.common.Transaction;
import oracle.ifs.protocols.email.beans.BodyPart;
import oracle.ifs.protocols.email.beans.Message;
import oracle.ifs.protocols.email.beans.Rfc822Message;
import oracle.ifs.protocols.email.transport.MailBase;

/**
 * Test Rfc822 impl of render
 * <p>
 * <dl>
 * <dt>Usage:
 * <dd><code>java -DConfig=config_file oracle.ifs.protocols.email.tests.RenderTest user=x password=x connect=x session=x domain=x recip=x</code>
 * </dl>
 */
public class RenderTest extends MailBase
{
  private Folder mailbox_;

  private Message message_;

  public RenderTest(String[] args)
  {
    super(args);
  }

  public static void main(String[] args)
  {
    // The test runs on its own thread; run ends the JVM by calling System.exit once its cleanup
    // has finished.
    new Thread(new RenderTest(args)).start();
  }

  public void run()
  {
    Rfc822Message msg = null;
    Message messageCopy = null;
    String[] headers = null;
    Policy policy = null;
    Transaction policyTransaction = null;
    Transaction transaction = null;
    byte[] buffer = new byte[1024];
    try
    {
      Connect();

      // Enable administration mode.
      m_session.setAdministrationMode(true);
   
      String sender = m_parametertable.getString("returnPath");

      String curDomain = m_parametertable.getString("domain");
      // Comma delimited list; only the first recipient is used.
      StringTokenizer tokenizer = new StringTokenizer(m_parametertable.getString("recip"), ",");
      
      // Only the first comma-separated token is used, so recip=a,b with domain=d gives the address
      // a@d.
      String curRecipient = tokenizer.nextToken() + "@" + curDomain;

      // A failure here is only printed and leaves policy null, so every later item takes the "No
      // input stream" path because no render call is made.
      try
      {
        policyTransaction = m_session.beginTransaction();

        // Create the render policy.
        PolicyDefinition pdef = new PolicyDefinition(m_session);
        pdef.setName("RenderTest4");
        pdef.setAttribute("OPERATION", AttributeValue.newAttributeValue("RenderMessage"));
        pdef.setAttribute("IMPLEMENTATIONNAME", AttributeValue.newAttributeValue("oracle.ifs.server.renderers.ContentRenderer"));
        policy = (Policy)m_session.createSystemObject(pdef);
      }
      catch(IfsException ife)
      {
        ife.printStackTrace();
      }

      // getUser returns null when no email profile matches the address.
      DirectoryUser directoryUser = getUser(curRecipient);
      // Must Impersonate User to get at the mailbox
      m_session.impersonateUser(directoryUser);

      transaction = m_session.beginTransaction();

      // Open Mailbox
      mailbox_ = mailboxFor(curRecipient);

      // openItems must come before nextItem, and it is paired with closeItems in the finally block
      // below.
      mailbox_.openItems();

      try
      {
        // The loop has no exit condition; it ends only when nextItem or a later call throws.
        while(true) 
        {
          PublicObject po = mailbox_.nextItem();
          System.out.println( po.getName() );
          if(po instanceof Rfc822Message)
          {
            // A fresh table for each message carries the SIZE entry into the render call.
            Hashtable ht = new Hashtable();
            byte lastByteWritten = 0;
            msg = (Rfc822Message)po;

            BodyPart rootBodyPart = msg.getBodyPart();

            // Print out headers.
            System.out.println("START HEADER");
            headers = msg.getRfc822Header();
            if(headers != null)
            {
              for(int i = 0; i < headers.length; i++)
                System.out.println(headers[i]);
            }
            else
            {
              System.out.println("HEADERS ARE MISSING!!!!!");
            }

            System.out.println("START DUMP");
            rootBodyPart.dump("\t");

            // SIZE is seeded with 0 so the later cast and longValue call find a Number even if the
            // render leaves the entry as it is.
            ht.put("SIZE", new Long(0L));

            System.out.println("START RENDER");
            InputStream is = policy == null ? null : po.
              renderAsStream(policy.getOperation(),
                             policy.getName(),ht);
            // Prints whatever value the render call left under SIZE.
            Number n = (Number)ht.get("SIZE");
            System.out.println("length = " + n.longValue());
            if(is == null)
            {
              System.out.println("No input stream");
              // continue skips the stream copy and moves on to the next mailbox item.
              continue;
            }
            else
            {
              int readIn = 0;
              // Copies the stream in chunks of up to 1024 bytes until read returns -1.
              while((readIn = is.read(buffer)) != -1)
              {
                lastByteWritten = buffer[readIn-1];
                System.out.write(buffer,0,readIn);
              }
              is.close();
            }
          }
          else if(po instanceof Document)
          {
            // Plain documents are rendered with a null options table, so no size is printed for
            // them.
            InputStream is = policy == null ? null : po
                                   .renderAsStream(policy.getOperation(),
                                                   policy.getName(), null);

            if(is == null)
            {
              System.out.println("No input stream");
              continue;
            }
            else
            {
              int readIn = 0;
              while((readIn = is.read(buffer)) != -1)
              {
                System.out.write(buffer,0,readIn);
              }
              is.close();
            }
          }
        }
      }
      catch(IfsException ife)
      {
        // Stop when the mailbox has no more items.
        switch(ife.getErrorCode())
        {
          case 22000:
            break;
          // Any other error code is printed. Both paths leave the loop, close the items and then
          // complete the transaction.
          default: ife.printStackTrace();
        }
      }
      catch(IOException ioe)
      {
        ioe.printStackTrace();
      }
      finally
      {
        // Runs even after an IOException, so the items opened above are closed.
        mailbox_.closeItems();
      }

      m_session.completeTransaction(transaction); 

      transaction = null;
    }
    catch(IfsException e)
    {
      e.printStackTrace();
    }
    finally
    {
      try
      {
        // Freeing the policy and completing its transaction happen together, and only when
        // creation succeeded. Errors here are ignored so that "Finished" still prints.
        if(policy != null)
        {
          policy.free();
          m_session.completeTransaction(policyTransaction);
        }
      }
      catch(IfsException ife)
      {
      }

      System.out.println("Finished");
    }

    // System.exit does not return, so it comes after the finally block has freed the policy.
    System.exit(0);
    return;
  }
}
