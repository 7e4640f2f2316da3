/*
 * Builds a message with one From and one To address and sends it through the "ifs" transport,
 * which first gets the library session from Connect. The recipient passed to sendMessage is a
 * third address, so delivery goes there rather than to the address in the To header.
 */
package oracle.ifs.protocols.email.tests;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;

import oracle.ifs.adk.mail.IfsMimeMessage;
import oracle.ifs.adk.mail.IfsTransport;
import oracle.ifs.protocols.email.transport.MailBase;

/**
 * Description: 
 * 
 * Simple test of the Javamail package send function. The program 
 * creates a message from user 51 to user 60 and sends it to user 61.
 * 
 *
 */

public class JavamailTest4 extends MailBase
{
public JavamailTest4(String[] a)
{
 super(a);
}

public static void main(String args[])
{
 new Thread(new JavamailTest4(args)).start();
}

public void run()
{
 try
    {
     Properties props = new Properties();

     Session ses = Session.getDefaultInstance(props, null);

     // The cast throws if "ifs" does not resolve to an IfsTransport; the catch below prints it.
     IfsTransport trans = (IfsTransport) ses.getTransport("ifs");

     Connect();

     trans.setLibrarySession(m_session);

     // Create a new message
    IfsMimeMessage newMsg = new IfsMimeMessage(ses);

    InternetAddress [] address = new InternetAddress[1];

    address[0] = new InternetAddress("tuser51@mail.example");
    newMsg.addFrom(address);
    address[0] = new InternetAddress("tuser60@mail.example");
    newMsg.addRecipients(Message.RecipientType.TO, address);
    newMsg.setSubject("Javamail send test");
    newMsg.setText("This is a test.\r\n");

    // sendMessage delivers to the addresses in its second argument, not those in the headers, so
    // replacing element 0 here changes only the delivery target.
    address[0] = new InternetAddress("tuser61@mail.example");

    trans.sendMessage(newMsg, address);

    return;
   }
catch(Throwable t) {t.printStackTrace();}
}

}
