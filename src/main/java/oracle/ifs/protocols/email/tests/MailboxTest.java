/*
 * Dumps to standard output the messages in one named folder of a single mail user. run connects
 * through the MailBase parent, builds the user's address from the recip and domain parameters,
 * impersonates that user, opens the folder named by the mailbox parameter and walks its items. For
 * each Message it prints the header fields, address lists and raw header lines, then one level of
 * the message's rightward relationships, with MIME details for each BodyPartRelationship. The walk
 * ends when nextItem throws error 22000, and the JVM is then shut down with System.exit.
 */
package oracle.ifs.protocols.email.tests;

import java.util.StringTokenizer;

import oracle.ifs.beans.ClassObject;
import oracle.ifs.beans.DirectoryUser;
import oracle.ifs.beans.Folder;
import oracle.ifs.beans.LibrarySession;
import oracle.ifs.beans.PublicObject;
import oracle.ifs.beans.Relationship;
import oracle.ifs.common.AttributeValue;
import oracle.ifs.common.Collection;
import oracle.ifs.common.IfsException;
import oracle.ifs.protocols.email.beans.BodyPartRelationship;
import oracle.ifs.protocols.email.beans.Message;
import oracle.ifs.protocols.email.transport.MailBase;

/**
 * Test the structure of a mail folder.
 */
public class MailboxTest extends MailBase {
  /**
   * Set once in run after impersonation; openItems and closeItems on it bracket the item walk.
   */
  private Folder         mailbox_;   /* mailbox being inspected      */
  private Message        message_;

  /**
   * Create a new MailboxTest object.
   */
  public MailboxTest(String args[]) {
    super(args);
  }

  /**
   * Runs the test on a new thread; the constructor hands the command-line arguments to MailBase,
   * whose parameter table run reads.
   */
  static public void main(String args[]) { 
    (new Thread(new MailboxTest(args))).start();
  }

  public void run() {
    LibrarySession     session;
    StringTokenizer    recipientList;
    String             curRecipient; /* recip being processed         */
    String             curDomain;    /* domain of current recip       */
    Message            messageCopy = null;
    Relationship       curRelationship;
    DirectoryUser      user;
    Collection         collection;
    ClassObject        co;
    AttributeValue     attr;
    PublicObject       item;
    String             senders[];
    String             headers[];
    byte               buffer[] = new byte[1024];
    int                i, j, k;

    try {
      // Connect is called before any use of m_session or m_parametertable.
      Connect();
      
      /* Get an instance of the class object collection. */
      session    = m_session;
      collection = m_session.getClassObjectCollection();
      // The RELATIONSHIP class object is passed to getRightwardRelationships below to choose which
      // relationships are listed as a message's substructure.
      co         = (ClassObject)collection.getItems("RELATIONSHIP");

      String returnPath = m_parametertable.getString("returnPath");
      curDomain         = m_parametertable.getString("domain");
      recipientList     = new StringTokenizer(m_parametertable.getString("recip"),",");;
      String mailbox    = m_parametertable.getString("mailbox");;
      // Only the first name in the comma-separated recip list is used, joined with an at sign: "alice"
      // and domain "example.com" give "alice@example.com". An empty recip list throws
      // NoSuchElementException, which the IfsException handler below does not catch.
      curRecipient      = new StringBuffer(recipientList.nextToken()).append("@").append(curDomain).toString();

      /* begin the user's session */

      user = getUser(curRecipient);
      // Impersonating before the folder lookup makes the lookup and the item reads run as the
      // recipient, not as the connecting user.
      m_session.impersonateUser(user);

      /* retrieve the user's mail folder */

      mailbox_ = getMailDir(curRecipient, mailbox, false);

      // openItems starts the cursor that nextItem advances; the finally below pairs it with
      // closeItems however the walk ends.
      mailbox_.openItems();

      try {
        // The loop has no exit test: it leaves only through an IfsException from nextItem or the
        // code inside, and error 22000 is the normal end.
        while(true) {
          Message message;

          // Items that are not Message objects are passed over without output.
          if((item = mailbox_.nextItem()) instanceof Message) {
            message = (Message)item;
  
            System.out.println(item.getName());
            System.out.println("\tUID = "+message.getUid());
            System.out.println("\tcontent type = "+message.getContentType());
            System.out.println("\tSize = "+message.getRFC822Size());
            System.out.println("\tReceived Date = "+message.getReceivedDate());
            System.out.println("\tInReplyTo = "+message.getInReplyTo());
            System.out.println("\tByteCount = "+message.getByteCount());
            System.out.println("\tLineCount = "+message.getLineCount());
            System.out.println("\tLocked = "+message.isMsgLocked());
    
            /* get the sender of the message */
    
            System.out.println("\tSender:");
            // Each address list may be null, which the loop conditions treat as empty, so only the
            // label is printed.
            senders = message.getSenderList();
            for(i=0; senders != null && i<senders.length; i++) {
              System.out.println("\t\t"+senders[i]);
            }
    
            /* get the replyTo of the message */
    
            System.out.println("\tReplyTo:");
            senders = message.getReplyToList();
            for(i=0; senders != null && i<senders.length; i++) {
              System.out.println("\t\t"+senders[i]);
            }
    
            /* get the TO of the message */
    
            System.out.println("\tTo:");
            senders = message.getToList();
            for(i=0; senders != null && i<senders.length; i++) {
              System.out.println("\t\t"+senders[i]);
            }
    
            /* get the CC of the message */
    
            System.out.println("\tCc:");
            senders = message.getCcList();
            for(i=0; senders != null && i<senders.length; i++) {
              System.out.println("\t\t"+senders[i]);
            }
    
            /* get the BCC of the message */
    
            System.out.println("\tBcc:");
            senders = message.getBccList();
            for(i=0; senders != null && i<senders.length; i++) {
              System.out.println("\t\t"+senders[i]);
            }
    
            /* get the Header of the message */
    
            System.out.println("\tHeader:");
            // Header lines go out with print, not println, so line breaks come only from the
            // strings returned.
            headers = message.getRFC822Header();
            for(i=0; headers != null && i<headers.length; i++) {
              System.out.print("\t\t"+headers[i]);
            }
  
            /* get the substructure of the message */
  
            System.out.println("\tSubstructure:");
  
            // Errors while reading the substructure are printed and the walk moves on to the next
            // folder item; the rest of this message's relationships are skipped, since the catch
            // lies outside the for loop.
            try {
              Relationship relationships[];
              BodyPartRelationship bodyPartRelationship;
  
              relationships = message.getRightwardRelationships(co);
              System.out.println("\t\tRelationship count = "+relationships.length);
  
              for(j=0; j<relationships.length; j++) {
                curRelationship = relationships[j];
                // The RIGHTOBJECT attribute holds the object at the other end of the relationship;
                // it is resolved to a PublicObject in the current session to print its name.
                attr            = curRelationship.getAttribute("RIGHTOBJECT");
                item            = (PublicObject)attr.getPublicObject(m_session);
    
                System.out.println("\t\t"+item.getName());
  
                // MIME fields exist only on BodyPartRelationship; other relationships print just
                // the name of their right object.
                if(curRelationship instanceof BodyPartRelationship) {
                  bodyPartRelationship = (BodyPartRelationship)curRelationship;
  
                  System.out.println("\t\t\tMimeContentType = "+bodyPartRelationship.getContentType());
                  System.out.println("\t\t\tMimeContentId = "+bodyPartRelationship.getContentId());
                  System.out.println("\t\t\tMimeContentDescription = "+bodyPartRelationship.getContentDescription());
                  System.out.println("\t\t\tMimeContentTransferEncoding = "+bodyPartRelationship.getContentTransferEncoding());
                  System.out.println("\t\t\tMimeContentDisposition = "+bodyPartRelationship.getContentDisposition());
                  System.out.println("\t\t\tByteCount = "+bodyPartRelationship.getByteCount());
                  System.out.println("\t\t\tLineCount = "+bodyPartRelationship.getLineCount());
                  System.out.println("\t\t\tLocked = "+bodyPartRelationship.isRelLocked());
  
                  System.out.println("\t\t\tBody Header:");
  
                  headers = bodyPartRelationship.getHeader();
                  for(k=0; headers != null && k<headers.length; k++) {
                    System.out.print("\t\t\t\t"+headers[k]);
                  }
                }
              }
            } catch(Exception exception) {
              exception.printStackTrace();
            }
          }
        }
      } catch(IfsException e) {
        // Any other error code is printed, but the walk is over either way because this catch lies
        // outside the loop.
        switch(e.getErrorCode()) {
          case 22000: /* no more items in the folder */
            break;
          default:
            e.printStackTrace();

            break;
        }
      } finally {
        mailbox_.closeItems();
      }

      // System.exit halts the JVM without running the finally below, so Finished is printed only
      // when an IfsException skips this call.
      System.exit(0);
    } catch(IfsException exception) {
      exception.printStackTrace();
    } finally {
      System.out.println( "Finished" );
    }
  }
}
