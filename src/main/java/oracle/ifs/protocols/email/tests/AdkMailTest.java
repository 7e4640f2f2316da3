package oracle.ifs.protocols.email.tests;

import oracle.ifs.adk.mail.IfsMessage;
import oracle.ifs.beans.Document;
import oracle.ifs.beans.FolderPathResolver;
import oracle.ifs.protocols.email.transport.MailBase;

/**
 * Description: 
 * 
 * Simple test of the send function for the ADK Mail package. The test creates a message
 * with default body text, adds the destination user, and  then attaches a document.
 * The documents exist in the integrated file system and
 * the path is specified in the params file.
 *
 */

public class AdkMailTest extends MailBase
{
public AdkMailTest(String[] a)
{
 super(a);
}

public static void main(String args[])
{
 // run() catches and prints every Throwable on this thread, so a failed send never ends main with
 // an error.
 new Thread(new AdkMailTest(args)).start();
}

public void run()
{
 try
    {
     Connect();

     IfsMessage msg = new IfsMessage(m_session);

     // Set the body text and the destination user
     msg.setBody("This is a test of a binary attachment");
     msg.setToHeader(m_parametertable.getString("recip"));

     // The attachment path is resolved from the root folder. The cast below throws if the path
     // names something other than a Document, and the catch then prints it.
     String attachmentPath = m_parametertable.getString("attachment");
     FolderPathResolver folderPathResolver = new FolderPathResolver(m_session);

     // Set the root folder in the resolver so that we can get the
     // document for the path name on the next call().
     folderPathResolver.setRootFolder();

     // Get a Document interface for the path name.
     Document attachment = (Document) folderPathResolver.findPublicObjectByPath(attachmentPath);

     // Attach the document to the mail message
     msg.attach(attachment);

     msg.send();
    }
 catch(Throwable t) {t.printStackTrace();}
}

}
