/*
 * Parses an RFC822 message file with RFC822Parser and adds each library object the parser reports
 * to a folder found by absolute path. The class is its own parser callback: postOperation files
 * each object into mailbox_, so that folder must be resolved before parse is called.
 */
package oracle.ifs.protocols.email.tests;

import java.io.FileInputStream;

import oracle.ifs.beans.Folder;
import oracle.ifs.beans.FolderPathResolver;
import oracle.ifs.beans.LibraryObject;
import oracle.ifs.beans.LibraryObjectDefinition;
import oracle.ifs.beans.PublicObject;
import oracle.ifs.beans.parsers.Parser;
import oracle.ifs.beans.parsers.ParserCallback;
import oracle.ifs.common.IfsException;
import oracle.ifs.protocols.email.parser.RFC822Parser;
import oracle.ifs.protocols.email.transport.MailBase;

/**
 * Parses an RFC822 message file and adds the resulting objects to a mailbox folder.
 * <p>
 * <dl>
 * <dt>Usage:
 * <dd><code>java -DConfig=config_file oracle.ifs.protocols.email.tests.SendTest user=x password=x connect=x session=x msg=x mailbox=x</code>
 * </dl>
 */
public class SendTest extends MailBase implements ParserCallback
{
  private Folder mailbox_;

  public static final boolean DEBUG = true;
  public static final boolean PERF = true;

  public SendTest(String[] args)
  {
    super(args);
  }

  public static void main(String[] args)
  {
    new Thread(new SendTest(args)).start();
  }

  public void run()
  {
    try
    {
      Connect();

      String mailboxPath = m_parametertable.getString("mailbox");

      FolderPathResolver fpr = new FolderPathResolver(m_session);
      fpr.setRootFolder();
      // The path from the mailbox parameter is resolved from the root folder; the cast fails if
      // the path names something other than a folder.
      mailbox_ = (Folder)fpr.findPublicObjectByPath(mailboxPath);

      Parser parser = new RFC822Parser(m_session);

      String msgPath = m_parametertable.getString("msg");
      FileInputStream msgIs = new FileInputStream(msgPath);

      System.err.println("Make msg here");
      parser.parse(msgIs, this, null);
      System.err.println("Done Make msg here");

      m_session.disconnect();

      // Reached only when parsing succeeds; on an exception the trace is printed and run simply
      // returns.
      System.exit(0);
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }

  public LibraryObjectDefinition preOperation(LibraryObject lo,
                                              LibraryObjectDefinition def) 
    throws IfsException
  {
    // Returns the definition unchanged, so the parser creates each object as it planned.
    return def;
  }

  public void postOperation(LibraryObject lo) throws IfsException
  {
    System.err.println("Adding " + lo.getName());
    mailbox_.addItem((PublicObject)lo);
  }

  public void signalException(IfsException ife) throws IfsException
  {
    // Rethrows every reported exception instead of recording it.
    throw ife;
  }
}
