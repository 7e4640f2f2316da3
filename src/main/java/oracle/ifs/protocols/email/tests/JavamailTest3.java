/*
 * Builds a message from one fixed address to another with a subject and a plain-text body, and
 * appends it to the inbox of the "ifs" store, opened read-write after the store gets the library
 * session from Connect. The message is only stored in that folder, not sent.
 */
package oracle.ifs.protocols.email.tests;

import java.util.Properties;

import javax.mail.Address;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;

import oracle.ifs.adk.mail.IfsMimeMessage;
import oracle.ifs.adk.mail.IfsStore;
import oracle.ifs.protocols.email.transport.MailBase;

/**
 * Description: 
 * 
 * Simple test of the Javamail package append function. The program 
 * creates a message from user 51 to user 60 and appends it to the inbox.
 * 
 *
 */

public class JavamailTest3 extends MailBase
{
public JavamailTest3(String[] a)
{
 super(a);
}

public static void main(String args[])
{
 new Thread(new JavamailTest3(args)).start();
}

public void run()
{
 try
    {
     Properties props = new Properties();

     Session ses = Session.getDefaultInstance(props, null);

     IfsStore st = (IfsStore) ses.getStore("ifs");

     Connect();

     st.setLibrarySession(m_session);

     Folder folder = null;
     folder = st.getFolder("inbox");

     folder.open(Folder.READ_WRITE);

     // Create a new message
    IfsMimeMessage newMsg = new IfsMimeMessage(ses);

    // One array is reused: element 0 holds the sender when addFrom is called and the recipient
    // when addRecipients is called.
    Address [] address = new Address[1];

    address[0] = new InternetAddress("tuser51@mail.example");
    newMsg.addFrom(address);
    address[0] = new InternetAddress("tuser60@mail.example");
    newMsg.addRecipients(Message.RecipientType.TO, address);
    newMsg.setSubject("Javamail send test");
    newMsg.setText("This is a test.\r\n");

    IfsMimeMessage [] msgs = new IfsMimeMessage[1];
    msgs[0] = newMsg;

    // appendMessages takes an array, so the single message is wrapped in a one-element array.
    folder.appendMessages(msgs);

    return;
   }
catch(Throwable t) {t.printStackTrace();}
}

}
