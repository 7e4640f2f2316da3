package oracle.ifs.protocols.email.tests;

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
 * Test Rfc822 body part lookup by printing the content types of the nested
 * parts of each message.
 * <p>
 * <dl>
 * <dt>Usage:
 * <dd><code>java -DConfig=config_file oracle.ifs.protocols.email.tests.Render4Test user=x password=x connect=x session=x domain=x recip=x</code>
 * </dl>
 */
public class Render4Test extends MailBase
{
  private Folder mailbox_;

  private Message message_;

  public Render4Test(String[] args)
  {
    super(args);
  }

  public static void main(String[] args)
  {
    // run() executes on a separate thread, so main returns at once and the work ends through
    // System.exit or when run returns.
    new Thread(new Render4Test(args)).start();
  }

  public void run()
  {
    // For each message in the recipient's inbox, print the content types
    // of its nested body parts.
    String bodyPartNumber;
    String indentString;
    Rfc822Message msg = null;
    Message messageCopy = null;
    BodyPart curBodyPart = null;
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
      
      // The recip parameter must hold at least one non-comma token. Otherwise nextToken throws
      // NoSuchElementException, which is not an IfsException and escapes every catch in run.
      String curRecipient = tokenizer.nextToken() + "@" + curDomain;

      // A failure here is only printed and the run continues with policy still null.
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

      DirectoryUser directoryUser = getUser(curRecipient);
      // Must Impersonate User to get at the mailbox
      m_session.impersonateUser(directoryUser);

      transaction = m_session.beginTransaction();

      // Open Mailbox
      mailbox_ = mailboxFor(curRecipient);

      mailbox_.openItems();

      try
      {
        while(true) 
        {
          PublicObject po = mailbox_.nextItem();
          System.out.println(po.getName());

          if(po instanceof Rfc822Message)
          {
            msg = (Rfc822Message)po;
            // Iterate through the bodyParts ...
            bodyPartNumber = "2";
            // Part numbers go one level deeper each pass, for example 2, 2.1, 2.1.1. Each is
            // looked up twice, once as the part and once with a .MIME suffix such as 2.1.MIME. The
            // printed tab indent grows by one per level.
            indentString = "\t";
            try
            {
              // This loop has no exit condition. Only a throw from the lookup or from a null
              // result ends the descent for the current message.
              while(true)
              {
                // Get the body part itself.
                curBodyPart = msg.getBodyPart(bodyPartNumber);
                System.out.println("NONE" + indentString + curBodyPart.getContentType());
                // Get its MIME header part.
                curBodyPart = msg.getBodyPart(bodyPartNumber + ".MIME");
                System.out.println("MIME" + indentString + curBodyPart.getContentType());
                bodyPartNumber += ".1";
                indentString += "\t";
              }
            }
            catch(Throwable t)
            {
              // Just let the thing bomb out the first time we can't get a new bodyPart.
              t.printStackTrace();
              // Because this catch sits inside the outer loop, one message's failure moves on to
              // the next mailbox item instead of ending the scan.
              continue;
            }
          }
          else if(po instanceof Document)
          {
            // Documents are not inspected.
          }
        }
      }
      catch(IfsException ife)
      {
        // Stop when the mailbox has no more items.
        switch(ife.getErrorCode())
        {
          case 22000:
            // This break leaves only the switch, because the throw has already ended the item
            // loop.
            break;
          default: ife.printStackTrace();
        }
      }
      finally
      {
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
        // The policy and its transaction are finished only when policy creation succeeded.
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
