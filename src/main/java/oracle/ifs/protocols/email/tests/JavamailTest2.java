package oracle.ifs.protocols.email.tests;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;

import javax.mail.Folder;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.Session;

import oracle.ifs.adk.mail.IfsStore;
import oracle.ifs.protocols.email.transport.MailBase;

/**
 * Description: 
 * 
 * This program opens the inbox, creates a sub folder named in the
 * params file, dumps the list of sub folders before and after
 * the insert, and then prints the messages in the inbox.
 * 
 *
 */

public class JavamailTest2 extends MailBase
{
public JavamailTest2(String[] a)
{
 super(a);
}

public static void main(String args[])
{
 new Thread(new JavamailTest2(args)).start();
}

/**
 * Lists the inbox subfolders, creates the subfolder named by the "folder" parameter, lists them
 * again, then prints every message in the inbox.
 */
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

     System.out.println("Pre-insert Subfolders");

     Folder [] subFolder = folder.list();

     for(int j=0; j<subFolder.length; j++)
         {System.out.println("\t" +subFolder[j].getName());}

     // Get the folder to create and insert it
     String fldrName = m_parametertable.getString("folder");

     // getFolder only returns a handle. The folder does not exist until create() is called.
     Folder newFolder = folder.getFolder(fldrName);

     // The new folder may hold both subfolders and messages. Creating it acts on the new folder,
     // not on the read-only inbox.
     newFolder.create(Folder.HOLDS_FOLDERS | Folder.HOLDS_MESSAGES);

     System.out.println("Post-insert Subfolders");

     // Listed again so the output shows whether the new folder appeared.
     subFolder = folder.list();

     for(int j=0; j<subFolder.length; j++)
         {System.out.println("\t" +subFolder[j].getName());}

     int count = folder.getMessageCount();

     System.out.println("There are " + count + " messages in the inbox");

     // Get all the messages
     Message [] msgs = folder.getMessages();

     for(int i=0; i<msgs.length; i++)
       {
        Message msg = msgs[i];

        String subject = msg.getSubject();
        System.out.println("\t" + subject);
       }

     // Read through the messages and print them out
     for(int i=0; i<msgs.length; i++)
       {
        // A 1024-byte buffer; the loop below copies each message body to standard output in chunks
        // of at most this size.
        byte [] rbytes = new byte[1024];

        Message msg = msgs[i];

        String subject = msg.getSubject();
        System.out.println("\n\n" + subject);

        Enumeration headers = msg.getAllHeaders();

        while(headers.hasMoreElements())
          {
           Header h = (Header) headers.nextElement();
           System.out.println(h.getName() + ": " + h.getValue());
          }

        System.out.println();

        InputStream is = msg.getInputStream();

        int nr = 0;

        // read returns -1 at end of stream and never 0 for this non-empty buffer.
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
