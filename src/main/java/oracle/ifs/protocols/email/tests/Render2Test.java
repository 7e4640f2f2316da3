/*
 * Creates a render policy for the RFC822 renderer, then, as the recipient user, opens each message
 * in the MAILBOX folder and writes every nested Message part to standard output through
 * renderAsStream under that policy. The policy is created in its own transaction as the connecting
 * user; the mailbox walk runs in a second transaction begun after impersonation. The outer folder
 * walk and the inner walk over a message's items both end on IfsException error 22000. On the way
 * out the policy is freed, its transaction completed, and the JVM exits.
 */
package oracle.ifs.protocols.email.tests;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.StringTokenizer;

import oracle.ifs.beans.DirectoryUser;
import oracle.ifs.beans.Folder;
import oracle.ifs.beans.Policy;
import oracle.ifs.beans.PolicyDefinition;
import oracle.ifs.beans.PublicObject;
import oracle.ifs.common.AttributeValue;
import oracle.ifs.common.IfsException;
import oracle.ifs.common.Transaction;
import oracle.ifs.protocols.email.beans.Message;
import oracle.ifs.protocols.email.transport.MailBase;

/**
 * Test the use of renderAsStream.
 */
public class Render2Test extends MailBase {
  private Folder         mailbox_;   /* mailbox being rendered       */
  private Message        message_;

  /**
   * Create a new Render2Test object.
   */
  public Render2Test(String args[]) {
    super(args);
  }

  static public void main(String args[]) { 
    (new Thread(new Render2Test(args))).start();
  }

  public void run() {
    StringTokenizer    recipientList;
    String             curRecipient; /* recip being processed         */
    String             curDomain;    /* domain of current recip       */
    Message            messageCopy = null;
    DirectoryUser      user;
    Policy             policy = null;
    Transaction        policyTransaction = null;
    Transaction        transaction = null;

    byte               buffer[] = new byte[1024];
    int                read;

    try {
      Connect();
      
      String returnPath = m_parametertable.getString("returnPath");
      curDomain         = m_parametertable.getString("domain");
      recipientList     = new StringTokenizer(m_parametertable.getString("recip"),",");;
      curRecipient      = new StringBuffer(recipientList.nextToken()).append("@").append(curDomain).toString();

      // policyTransaction covers the policy creation, which runs before impersonation, as the connecting
      // user.
      policyTransaction = m_session.beginTransaction();

      /* create the render policy */

      PolicyDefinition pdef = new PolicyDefinition(m_session);

      pdef.setName("RenderTest");
      pdef.setAttribute("OPERATION", AttributeValue.newAttributeValue("RenderMessage"));
      pdef.setAttribute("IMPLEMENTATIONNAME", AttributeValue.newAttributeValue("oracle.ifs.protocols.email.renderer.RFC822Renderer"));

      // policy stays null if creation fails; the cleanup below tests it, so neither free nor the
      // policy transaction's completion runs in that case.
      policy = (Policy)m_session.createSystemObject(pdef);

      /* begin the user's session */

      user = getUser(curRecipient);
      m_session.impersonateUser(user);

      // transaction is begun after impersonation and is completed only when the loop ends without an
      // escaping exception.
      transaction = m_session.beginTransaction();

      /* retrieve the user's MAILBOX folder */

      mailbox_ = mailboxFor(curRecipient);

      mailbox_.openItems();

      try {
        boolean     more = true;

        while(more) {
          PublicObject item;

          // nextItem is wrapped on its own so that end-of-folder just clears more and the continue
          // retests the loop, while any other error is rethrown to the outer handler, which then
          // skips completing transaction.
          try {
            item = mailbox_.nextItem();
          } catch(IfsException e) {
            if(e.getErrorCode() != 22000) throw e; /* 22000: no more items in the mailbox */
            more = false;
            continue;
          }
          System.out.println(item.getName());


          if(item instanceof Message) {
            Hashtable options = new Hashtable();

            System.out.println("Start 1");
            try {
              ((Message)item).openItems();

              boolean    more2 = true;

              // more2 is never cleared: the inner walk ends when nextItem throws, normally error
              // 22000, caught below; parts that are not Message objects are only named by class.
              while(more2) {
                System.out.println("Start 2");
                PublicObject subItem = ((Message)item).nextItem(); 
                System.out.println("Start 3 subItem is "+subItem.getClass().getName());

                if(subItem instanceof Message) {
                  // SIZE is seeded with 0 before each render and read back after it as the printed
                  // length, so a render that leaves the entry alone reports 0.
                  options.put("SIZE", new Long(0));
                  InputStream is = subItem.renderAsStream(policy.getOperation(), policy.getName(), options);
                  Number      size = (Number)options.get("SIZE");

                  System.out.println("\tSize = "+((Message)item).getRFC822Size());
                  System.out.println("length = "+size.longValue());

                  // The rendered stream is copied to standard output in chunks of up to 1024 bytes
                  // until read returns -1.
                  while((read = is.read(buffer)) != -1) {
                    System.out.write(buffer,0,read);
                  }
                  is.close();
                }
              }
            } catch(IfsException e) {
              switch(e.getErrorCode()) {
                case 22000: /* no more items in the message */
                  break;
                default:
                  e.printStackTrace();
  
                  break;
              }
            } catch(IOException e1) {
              // An IOException while rendering or copying ends this message's inner walk, but the
              // folder walk continues with the next item.
              e1.printStackTrace();
            } finally {
              ((Message)item).closeItems();
            }
          }
        };

        // Reached only when the outer loop ends through error 22000.
        m_session.completeTransaction(transaction);
        transaction = null;
      } catch(IfsException e) {
        e.printStackTrace();
      } finally {
        try {
          // The policy is freed before its transaction is completed, both only if the policy was
          // created; an IfsException here is dropped so Finished still prints.
          if(policy != null) {
            policy.free();
            m_session.completeTransaction(policyTransaction);
          }
        } catch(IfsException e) {}

        System.out.println( "Finished" );

      }
    } catch(Throwable t) {
      t.printStackTrace();
    }
    // Exit comes after the outer try, so it runs on success and after any caught Throwable.
    System.exit(0);
  }
}
