/*
 * Opens the inbox of the "ifs" store read-write through JavaMail, marks every message deleted,
 * expunges, then prints the remaining count and subjects. The store is cast to IfsStore and given
 * the library session from Connect before any folder is fetched.
 */
package oracle.ifs.protocols.email.tests;

import java.util.Properties;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import oracle.ifs.adk.mail.IfsStore;
import oracle.ifs.protocols.email.transport.MailBase;

/**
 * Description: 
 * 
 * Simple test of the Javamail package. The program connects,
 * gets a folder, deletes all the messages in the folder, and then
 * lists the ones that remain.
 * 
 *
 */

public class JavamailDeleteTest extends MailBase
{
public JavamailDeleteTest(String[] a)
{
 super(a);
}

public static void main(String args[])
{
 new Thread(new JavamailDeleteTest(args)).start();
}

public void run()
{
 try
    {
     Properties props = new Properties();

     Session ses = Session.getDefaultInstance(props, null);

     // The cast throws if "ifs" does not resolve to an IfsStore; the catch below prints it.
     IfsStore st = (IfsStore) ses.getStore("ifs");

     Connect();

     st.setLibrarySession(m_session);

     Folder folder = null;
     System.err.println("Get folder");
     folder = st.getFolder("inbox");
     System.err.println("Open folder");
     folder.open(Folder.READ_WRITE);

     System.err.println("Get message count");
     int count = folder.getMessageCount();

     System.out.println("There are " + count + " messages in the inbox");

     // JavaMail message numbers start at 1, so index i maps to message i+1; with count 3, messages
     // 1, 2 and 3 are flagged.
     for(int i=0; i<count; i++)
        {
         MimeMessage msg = (MimeMessage) folder.getMessage(i+1);

         msg.getSubject();
         // The flag only marks the message; nothing is removed until expunge.
         msg.setFlag(Flags.Flag.DELETED, true);
        }

     // Expunge removes the flagged messages and renumbers the rest, which is why the count and the
     // list are fetched again afterwards.
     folder.expunge();

     count = folder.getMessageCount();

     System.out.println("There are " + count + " messages in the inbox");

     // Get all the messages
     Message [] msgs = folder.getMessages();

     for(int i=0; i<msgs.length; i++)
       {
        MimeMessage msg = (MimeMessage) msgs[i];

        String subject = msg.getSubject();
        System.out.println("\t" + subject);
       }

    }
 catch(Throwable t) {t.printStackTrace();}
}

}
