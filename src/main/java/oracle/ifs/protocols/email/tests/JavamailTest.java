/*
 * Opens the inbox of the "ifs" store read-only through JavaMail, after handing the store the
 * library session from Connect, and prints the message count and each subject. It then prints each
 * message's headers twice, as name/value pairs and as raw lines, followed by its decoded content.
 * Any failure ends the run with a printed stack trace.
 */
package oracle.ifs.protocols.email.tests;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;

import javax.mail.Folder;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import oracle.ifs.adk.mail.IfsStore;
import oracle.ifs.protocols.email.transport.MailBase;

/**
 * Description: 
 * 
 * Simple test of the Javamail package. The program connects,
 * gets a folder, lists all the documents in the folder, and
 * then lists each message in turn.
 * 
 *
 */

public class JavamailTest extends MailBase
{
public JavamailTest(String[] a)
{
 super(a);
}

public static void main(String args[])
{
 new Thread(new JavamailTest(args)).start();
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

     folder.open(Folder.READ_ONLY);

     int count = folder.getMessageCount();

     System.out.println("There are " + count + " messages in the inbox");

     // Get all the messages
     Message [] msgs = folder.getMessages();

     // Both passes walk the same array, so the subject list and the full dumps come out in the
     // same order.
     for(int i=0; i<msgs.length; i++)
       {
        MimeMessage msg = (MimeMessage) msgs[i];

        String subject = msg.getSubject();
        System.out.println("\t" + subject);
       }

     // Read through the messages and print them out
     for(int i=0; i<msgs.length; i++)
       {
        // A fresh 1024-byte buffer per message bounds each read.
        byte [] rbytes = new byte[1024];

        MimeMessage msg = (MimeMessage) msgs[i];

        String subject = msg.getSubject();
        System.out.println("\n\n" + subject);

        Enumeration headers = msg.getAllHeaders();

        while(headers.hasMoreElements())
          {
           Header h = (Header) headers.nextElement();
           System.out.println(h.getName() + ": " + h.getValue());
          }

        // The same headers come back as unparsed strings, so each header appears a second time in
        // raw form.
        headers = msg.getAllHeaderLines();

        while(headers.hasMoreElements())
          {
           String s = (String) headers.nextElement();
           System.out.println(s);
          }

        System.out.println();

        InputStream is = msg.getInputStream();

        int nr = 0;

        // The loop stops when read returns -1 or 0; a 2500-byte body prints as 1024, 1024 and then
        // 452 bytes.
        while ((nr = is.read(rbytes)) > 0)
          {
           System.out.write(rbytes, 0, nr);
          }
        is.close();

       }

     return;
    }
 catch(Throwable t) {t.printStackTrace();}
}

}
