/*
 * Connects, switches the session to administration mode and impersonates the first user named in
 * the comma-separated "recip" parameter, qualified with "domain". Inside a transaction it walks
 * that user's mailbox item by item, printing each item's name and, for Rfc822Message items, their
 * filtered content. The walk ends when nextItem throws IfsException code 22000; closeItems runs in
 * a finally before the transaction is completed and the process exits.
 */
package oracle.ifs.protocols.email.tests;

import java.io.IOException;
import java.io.Reader;
import java.util.StringTokenizer;

import oracle.ifs.beans.DirectoryUser;
import oracle.ifs.beans.Folder;
import oracle.ifs.beans.Policy;
import oracle.ifs.beans.PublicObject;
import oracle.ifs.common.IfsException;
import oracle.ifs.common.Transaction;
import oracle.ifs.protocols.email.beans.Message;
import oracle.ifs.protocols.email.beans.Rfc822Message;
import oracle.ifs.protocols.email.transport.MailBase;

public class ContextTest1
 extends MailBase
{
 private Folder mailbox_;
 private Message message_;

 /**
  * Constructor.
  **/

public ContextTest1(String[] a)
{
 super(a);

}

public static void main(String args[])
{
 new Thread(new ContextTest1(args)).start();
}


public void run() {
 Message messageCopy = null;
 Policy policy = null;
 Transaction policyTransaction = null;
 Transaction transaction = null;
 char[] buffer = new char[1024];
 try
   {
    Connect();
    m_session.setAdministrationMode(true);

    m_parametertable.getString("returnPath");

       String curDomain = m_parametertable.getString("domain");

       StringTokenizer recipientList = new StringTokenizer(m_parametertable.getString("recip"), ",");

       // Only the first token is used: "a,b" with domain "d" yields "a@d".
       String curRecipient = recipientList.nextToken() + "@" + curDomain;

       DirectoryUser user = getUser(curRecipient);

     // Impersonation comes before the transaction and the mailbox look-up, so both run while the
     // session acts as that user.
     m_session.impersonateUser(user);

       // Start a transaction
     transaction = m_session.beginTransaction();

       mailbox_ = mailboxFor(curRecipient);

        mailbox_.openItems();

      try
       {
        while (true)
          {
           PublicObject pobj = mailbox_.nextItem();

           System.out.println(pobj.getName());

           if (pobj instanceof Rfc822Message)
           {
            Rfc822Message rMsg = (Rfc822Message) pobj;

            System.out.println("START DUMP");
            Reader fcon = rMsg.getFilteredContent();

            // An item with no filtered content is reported and skipped; continue goes back to
            // nextItem.
            if (fcon == null)
              {
               System.out.println("No Reader");
               continue;
              }

             int n;
            // read returns -1 at the end; only the n characters filled on each pass are printed.
            while ( (n = fcon.read(buffer)) != -1)
              {
               System.out.print(new String(buffer, 0, n));
              }
            fcon.close();
           }
         }
       }
      catch(IfsException ie)
       {
        // Code 22000 means the mailbox has no more items and ends the walk quietly; other codes
        // print a trace, and the walk stops either way.
        switch(ie.getErrorCode())
         {
          // no more items in the mailbox
          case 22000:
           break;
          default:
           ie.printStackTrace();
          }
       }
      catch(IOException ioe)
      {
       ioe.printStackTrace();
      }
      finally
        {
         mailbox_.closeItems();
        }

     // Complete the transaction
     m_session.completeTransaction(transaction);
     transaction = null;

     // exit does not return, so the outer finally and its "Finished" line run only when an
     // IfsException ends the run early.
     System.exit(0);
   }
 catch(IfsException e) {e.printStackTrace();}
 finally
   {
    try
     {
      if (policy != null)
      {
       policy.free();
       m_session.completeTransaction(policyTransaction);
      }
     }
    catch(IfsException e){/* ignore the exception */}
    System.out.println("Finished");
   }

}

}
