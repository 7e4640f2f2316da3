/*
 * Prints every message in a user's MAILBOX folder as an indented tree, recursing into messages
 * nested inside messages. run connects, builds the address from the first recip entry and the
 * domain parameter, impersonates that user, loads the RELATIONSHIP class object into co_ and opens
 * the folder returned by mailboxFor. Each folder item that is a Message goes to printMsg, which
 * prints its fields, address lists, header lines and content-type parameters, then walks its
 * rightward relationships, calling itself for parts that are Message objects. The walk ends when
 * nextItem throws error 22000, and the JVM is then shut down.
 */
package oracle.ifs.protocols.email.tests;

import java.util.StringTokenizer;

import oracle.ifs.beans.ClassObject;
import oracle.ifs.beans.DirectoryUser;
import oracle.ifs.beans.Folder;
import oracle.ifs.beans.Property;
import oracle.ifs.beans.PropertyBundle;
import oracle.ifs.beans.PublicObject;
import oracle.ifs.beans.Relationship;
import oracle.ifs.common.AttributeValue;
import oracle.ifs.common.Collection;
import oracle.ifs.common.IfsException;
import oracle.ifs.protocols.email.beans.BodyPartRelationship;
import oracle.ifs.protocols.email.beans.MailObject;
import oracle.ifs.protocols.email.beans.Message;
import oracle.ifs.protocols.email.transport.MailBase;

/**
 * Test the structure of the messages in a mail folder.
 */
public class MessageTest extends MailBase {
  private Folder         mailbox_;   /* mailbox being inspected      */
  private Message        message_;
  /**
   * Set in run before the first printMsg call, which relies on it to fetch relationships.
   */
  private ClassObject    co_;

  /**
   * Create a new MessageTest object.
   */
  public MessageTest(String args[]) {
    super(args);
  }

  static public void main(String args[]) { 
    (new Thread(new MessageTest(args))).start();
  }

  /**
   * Prints one message and its parts with ind before every line; each nested level adds two tabs,
   * so a message two levels down gets four tabs before its name. Errors from the field getters at
   * the top propagate as IfsException, while errors in the substructure section are caught and
   * printed here.
   */
  public void printMsg(String ind, Message message) throws IfsException {

    System.out.println(ind+message.getName());
    System.out.println(ind+"\tOwning Message = "+Message.getOwningObject(message).getId());
    System.out.println(ind+"\tOID = "+message.getId());
    System.out.println(ind+"\tOWNER = "+message.getOwner());
    System.out.println(ind+"\tUID = "+message.getUid());
    System.out.println(ind+"\tMessage Object = "+message.getMessageObjectId());
    System.out.println(ind+"\tcontent type = "+message.getContentType());
    System.out.println(ind+"\tSize = "+message.getRFC822Size());
    System.out.println(ind+"\tReceived Date = "+message.getReceivedDate());
    System.out.println(ind+"\tRFC822 Date = "+message.getRFC822Date());
    System.out.println(ind+"\tInReplyTo = "+message.getInReplyTo());
    System.out.println(ind+"\tByteCount = "+message.getByteCount());
    System.out.println(ind+"\tLineCount = "+message.getLineCount());
    System.out.println(ind+"\tLocked = "+message.isMsgLocked());
    System.out.println(ind+"\tSubject = "+message.getSubject());

    String[]         senders;
    String[]         headers;
    int              i;

    /* get the sender of the message */

    System.out.println(ind+"\tSender:");
    senders = message.getSenderList();
    for(i=0; senders != null && i<senders.length; i++) {
      System.out.println(ind+"\t\t"+senders[i]);
    }

    /* get the replyTo of the message */

    System.out.println(ind+"\tReplyTo:");
    senders = message.getReplyToList();
    for(i=0; senders != null && i<senders.length; i++) {
      System.out.println(ind+"\t\t"+senders[i]);
    }

    /* get the TO of the message */

    System.out.println(ind+"\tTo:");
    senders = message.getToList();
    for(i=0; senders != null && i<senders.length; i++) {
      System.out.println(ind+"\t\t"+senders[i]);
    }

    /* get the CC of the message */

    System.out.println(ind+"\tCc:");
    senders = message.getCcList();
    for(i=0; senders != null && i<senders.length; i++) {
      System.out.println(ind+"\t\t"+senders[i]);
    }

    /* get the BCC of the message */

    System.out.println(ind+"\tBcc:");
    senders = message.getBccList();
    for(i=0; senders != null && i<senders.length; i++) {
      System.out.println(ind+"\t\t"+senders[i]);
    }

    /* get the Header of the message */

    System.out.println(ind+"\tHeader:");
    headers = message.getRFC822Header();
    for(i=0; headers != null && i<headers.length; i++) {
      System.out.print(ind+"\t\t"+headers[i]);
    }

    // Content-type parameters are optional: with no bundle the whole section, label included, is
    // left out, unlike the address lists, which always print their label.
    PropertyBundle props = message.getContentTypeParameter();
    AttributeValue attr;

    if(props != null) {
      Property[]    params = props.getProperties();

      System.out.println(ind+"\tContent Type Params:");
      for(int j=0; j<params.length; j++) {
        attr = params[j].getValue();
        // Each property is printed as its attribute name and its string value resolved in the
        // current session.
        System.out.println(ind+"\t\t"+attr.getName()+" = "+attr.getString(m_session));
      }
    }

    /* get the substructure of the message */

    System.out.println(ind+"\tSubstructure:");

    try {
      Relationship relationships[];
      BodyPartRelationship bodyPartRelationship;

      // An exception here or in the loop is caught below and ends this message's substructure, but
      // the caller's walk goes on.
      relationships = message.getRightwardRelationships(co_);
      System.out.println(ind+"\t\tRelationship count = "+relationships.length);

      for(int j=0; j<relationships.length; j++) {
        Relationship curRelationship = relationships[j];
        AttributeValue attribute     = curRelationship.getAttribute("RIGHTOBJECT");
        PublicObject item            = (PublicObject)attribute.getPublicObject(m_session);

        // A relationship whose right object is the message itself is skipped; following it would
        // call printMsg on the same message again and recurse without end.
        if(item.equals(message)) {
          continue;
        }

        // Nested messages recurse with two more tabs and print their own substructure; other parts
        // are printed only here, one level deep.
        if(item instanceof Message) {
          printMsg(ind+"\t\t", (Message)item);
        } else {
          System.out.println(ind+"\t\t"+item.getName());
          System.out.println(ind+"\t\t\tOwning Message = "+Message.getOwningObject(item).getId());

          if(item instanceof MailObject) {
            // The message object is cast to Message and may be null, in which case null is printed
            // in place of an id.
            Message mailObjectMessage = (Message)((MailObject)item).getMessageObject();
            System.out.println(ind+"\t\t\tMail Object = "+(mailObjectMessage==null?null:mailObjectMessage.getId()));
          }

          // MIME details are shown only for body-part relationships whose right object is not
          // itself a Message, since Message parts take the printMsg branch instead.
          if(curRelationship instanceof BodyPartRelationship) {
            bodyPartRelationship = (BodyPartRelationship)curRelationship;

            System.out.println(ind+"\t\t\tMimeContentType = "+bodyPartRelationship.getContentType());
            System.out.println(ind+"\t\t\tMimeContentId = "+bodyPartRelationship.getContentId());
            System.out.println(ind+"\t\t\tMimeContentDescription = "+bodyPartRelationship.getContentDescription());
            System.out.println(ind+"\t\t\tMimeContentTransferEncoding = "+bodyPartRelationship.getContentTransferEncoding());
            System.out.println(ind+"\t\t\tMimeContentDisposition = "+bodyPartRelationship.getContentDisposition());
            System.out.println(ind+"\t\t\tByteCount = "+bodyPartRelationship.getByteCount());
            System.out.println(ind+"\t\t\tLineCount = "+bodyPartRelationship.getLineCount());
            System.out.println(ind+"\t\t\tLocked = "+bodyPartRelationship.isRelLocked());

            System.out.println(ind+"\t\t\tBody Header:");

            headers = bodyPartRelationship.getHeader();
            for(int k=0; headers != null && k<headers.length; k++) {
              System.out.print(ind+"\t\t\t\t"+headers[k]);
            }
          }
        }
      }
    } catch(Exception exception) {
      exception.printStackTrace();
    }
  }


  public void run() {
    StringTokenizer    recipientList;
    String             curRecipient; /* recip being processed         */
    String             curDomain;    /* domain of current recip       */
    Message            messageCopy = null;
    DirectoryUser      user;
    Collection         collection;
    PublicObject       item;
    byte               buffer[] = new byte[1024];

    try {
      // Connect is called before any use of m_session, m_parametertable or co_.
      Connect();
      
      /* Get an instance of the class object collection. */
      collection = m_session.getClassObjectCollection();
      co_        = (ClassObject)collection.getItems("RELATIONSHIP");

      String returnPath = m_parametertable.getString("returnPath");
      curDomain         = m_parametertable.getString("domain");
      recipientList     = new StringTokenizer(m_parametertable.getString("recip"),",");;
      // Only the first comma-separated recip name is used, joined to the domain with an at sign;
      // an empty recip list throws NoSuchElementException, which the IfsException handlers do not
      // catch.
      curRecipient      = new StringBuffer(recipientList.nextToken()).append("@").append(curDomain).toString();

      /* begin the user's session */

      user = getUser(curRecipient);
      // Impersonation comes before mailboxFor so the folder is found and read as the recipient.
      m_session.impersonateUser(user);

      /* retrieve the user's MAILBOX folder */

      mailbox_ = mailboxFor(curRecipient);

      mailbox_.openItems();

      try {
        // No exit test: the loop ends only through an IfsException, with error 22000 from nextItem
        // as the normal end; non-Message items are skipped.
        while(true) {
          if((item = mailbox_.nextItem()) instanceof Message) {
            printMsg("", (Message)item);
          }
        }
      } catch(IfsException e) {
        // Other error codes are printed too; either way the walk stops, and the finally closes the
        // cursor.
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

      // System.exit stops the JVM without running the finally below, so Finished appears only when
      // an IfsException skips this call.
      System.exit(0);
    } catch(IfsException exception) {
      exception.printStackTrace();
    } finally {
      System.out.println( "Finished" );
    }
  }
}
