/*
 * Runs the programs in tests/ against the IfsTest repository and checks what they print or leave
 * in mailboxes. data() stores, once for the class, the mail those programs read. Programs that end
 * in System.exit go through run(), which starts a separate JVM with the arguments built by a().
 * The others run in this JVM under out(), which captures System.out. mail() and await() read the
 * Rfc822Message texts of a folder, and await() polls until an expected text shows up.
 */
package oracle.ifs.protocols.email;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.ifs.beans.DocumentDefinition;
import oracle.ifs.beans.Folder;
import oracle.ifs.beans.FolderPathResolver;
import oracle.ifs.beans.LibrarySession;
import oracle.ifs.beans.PublicObject;
import oracle.ifs.beans.PublicObjectDefinition;
import oracle.ifs.common.AttributeValue;
import oracle.ifs.common.IfsException;
import oracle.ifs.protocols.email.beans.BodyPartRelationshipDefinition;
import oracle.ifs.protocols.email.beans.MailDocumentDefinition;
import oracle.ifs.protocols.email.beans.MailboxDefinition;
import oracle.ifs.protocols.email.beans.Message;
import oracle.ifs.protocols.email.beans.MessageDefinition;
import oracle.ifs.protocols.email.beans.Rfc822Message;
import oracle.ifs.protocols.email.tests.*;

/** Jobs 24-30: the programs in tests/, run as the README runs them, on service IfsTest. */
public class ToolsTest
{
  /**
   * Login pairs in the name=value form that a() appends after the connect arguments.
   */
  static final String[] SYSTEM = { "user=system", "password=manager" }, JOE = { "user=joe", "password=joepw" };

  /** tuser61's inbox holds MULTIPART; jane's inbox two MESSAGE folders, each with a text part and a message. */
  @BeforeAll
  static void data() throws Exception
  {
    SmtpOutboxTest.start();
    // This session's connect also starts the IfsTest service if nothing in this JVM has started it
    // yet.
    LibrarySession t = TestRepository.connect("tuser61", "tuser61pw");
    inbox(t, "tuser61").addItem(MessageModelTest.parse(t, MessageModelTest.MULTIPART));
    LibrarySession s = TestRepository.connect("jane", "janepw");
    for (int i = 1; i <= 2; i++)
    {
      // Each outer message gets its own PROPERTYBUNDLE whose BOUNDARY is b1 or b2, and
      // MessageTest's expected output looks for "BOUNDARY = b1".
      PublicObjectDefinition pb = new PublicObjectDefinition(s);
      pb.setClassname("PROPERTYBUNDLE");
      pb.setAttribute("BOUNDARY", AttributeValue.newAttributeValue("b" + i));
      Message outer = message(s, "Folder mail " + i, "multipart/mixed");
      outer.setAttribute("CONTENTTYPEPARAMETERS", AttributeValue.newAttributeValue(s.createPublicObject(pb)));
      // The text part is tied by a text/plain relationship and the nested message by
      // message/rfc822, which MailboxTest's expected output lists as MimeContentType.
      outer.addItem(doc(s, "text", "Body " + i + "\r\n"), part(s, "text/plain"));
      Message inner = message(s, "Inner " + i, "text/plain");
      inner.addItem(doc(s, "Doc", "Forwarded words " + i + "\r\n"));
      outer.addItem(inner, part(s, "message/rfc822"));
      inbox(s, "jane").addItem(outer);
    }
  }

  static Message message(LibrarySession s, String subject, String type) throws Exception
  {
    MessageDefinition md = new MessageDefinition(s);
    md.setName(subject);
    md.setAttribute("CONTENTTYPE", AttributeValue.newAttributeValue(type));
    // The same text goes into the name and into a single CRLF-ended Subject header line, so
    // Render2Test can print "Subject: Inner 1" followed by a blank line and the body.
    md.setAttribute("RFC822HEADER", AttributeValue.newAttributeValue(new String[] { "Subject: " + subject + "\r\n" }));
    return (Message) s.createPublicObject(md);
  }

  static PublicObject doc(LibrarySession s, String name, String text) throws Exception
  {
    MailDocumentDefinition dd = new MailDocumentDefinition(s);
    dd.setName(name);
    // US-ASCII gives one stored byte per character of the text.
    dd.setContentStream(new ByteArrayInputStream(text.getBytes("US-ASCII")));
    return s.createPublicObject(dd);
  }

  static BodyPartRelationshipDefinition part(LibrarySession s, String type) throws Exception
  {
    // Only the definition is built here, and nothing is created in the repository by this method.
    BodyPartRelationshipDefinition rd = new BodyPartRelationshipDefinition(s);
    rd.setAttribute("MIMECONTENTTYPE", AttributeValue.newAttributeValue(type));
    return rd;
  }

  static Folder inbox(LibrarySession s, String user) throws Exception
  {
    // When SmtpOutboxTest.inbox throws an IfsException, a mailbox named inbox is made in
    // /home/<user>/mail and returned instead.
    try { return SmtpOutboxTest.inbox(s, user); }
    catch (IfsException e)
    {
      MailboxDefinition d = new MailboxDefinition(s);
      d.setName("inbox");
      d.setAddToFolderOption((Folder) new FolderPathResolver(s).findPublicObjectByPath("/home/" + user + "/mail"));
      return (Folder) s.createPublicObject(d);
    }
  }

  static String[] a(String[] login, String... more)
  {
    // For example, a(JOE, "folder=Sub1") gives connect=IfsTest, schemapassword=ifs, user=joe,
    // password=joepw, folder=Sub1.
    List<String> args = new ArrayList<String>(Arrays.asList("connect=IfsTest", "schemapassword=ifs"));
    args.addAll(Arrays.asList(login));
    args.addAll(Arrays.asList(more));
    return args.toArray(new String[0]);
  }

  /** What the program prints when run as a command (those that end in System.exit). */
  static String run(String classPath, Class<?> program, String[] login, String... more) throws Exception
  {
    // classPath is joined directly to this JVM's class path, so callers pass either "" or a path
    // that ends in File.pathSeparator.
    List<String> cmd = new ArrayList<String>(Arrays.asList("java", "-cp", classPath + System.getProperty("java.class.path"), program.getName()));
    cmd.addAll(Arrays.asList(a(login, more)));
    // Merging stderr into stdout leaves one stream to read. Reading that stream to its end before
    // waitFor keeps the child from blocking on a full pipe.
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    // ISO-8859-1 maps every byte to exactly one char, so no output byte is lost or rejected.
    String out = new String(p.getInputStream().readAllBytes(), "ISO-8859-1");
    // The exit status must be 0 even when the program reports an error, as in the mailbox=nosuch
    // case.
    assertEquals(0, p.waitFor());
    return out;
  }

  /** What the program's run() (its main's thread) prints on System.out. */
  static String out(SmtpOutboxTest.Main main) throws Exception
  {
    PrintStream before = System.out;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    System.setOut(new PrintStream(bytes, true));
    // System.out is restored in finally, so a run that throws does not leave later output
    // captured.
    try { main.run(); } finally { System.setOut(before); }
    return bytes.toString("ISO-8859-1");
  }

  /** The texts of the messages in the folder. */
  static String mail(String path) throws Exception
  {
    // Each call opens and closes its own system session, so every await() poll reconnects.
    LibrarySession s = TestRepository.connect("system", "manager");
    String all = "";
    for (PublicObject p : ((Folder) new FolderPathResolver(s).findPublicObjectByPath(path)).getItems())
      if (p instanceof Rfc822Message) all += MessageModelTest.read(((Rfc822Message) p).getContentStream());
    s.disconnect();
    return all;
  }

  static void await(String path, String text) throws Exception
  {
    // At most 100 tries 200 ms apart, about 20 seconds; the loop stops as soon as the text is
    // found.
    for (int i = 0; i < 100 && !mail(path).contains(text); i++) Thread.sleep(200);
    // The folder is read once more so that a failure reports the missing text.
    assertTrue(mail(path).contains(text), text);
  }

  @Test
  void sendTestFilesAMessageFile() throws Exception
  {
    File f = new File("target/tools-message.txt");
    // The file holds one header, a blank line and a body, all with CRLF endings; the later check
    // finds the blank line still before the body.
    Files.writeString(f.toPath(), "Subject: From a file\r\n\r\nfiled words\r\n");
    String out = run("", SendTest.class, new String[] { "user=jane", "password=janepw" }, "mailbox=/home/jane/mail", "msg=" + f);
    assertTrue(out.contains("Done Make msg here"), out);
    // This reads /home/jane/mail itself, the mailbox given to SendTest, not its inbox.
    assertTrue(mail("/home/jane/mail").contains("\r\n\r\nfiled words\r\n"));
  }

  @Test
  void contextTest1PrintsTheIndexedText() throws Exception
  {
    String out = run("", ContextTest1.class, SYSTEM, "recip=tuser61", "domain=mail.example");
    assertTrue(out.contains("START DUMP\n") && out.contains("The quarterly figures</Body>") && out.contains("forwarded words</Body>"), out);
  }

  @Test
  void renderTestsPrintMessagesAndParts() throws Exception
  {
    String out = run("", RenderTest.class, SYSTEM, "recip=tuser61", "domain=mail.example");
    // Expects the printed length to equal MULTIPART.length(), followed by the message text exactly
    // as stored.
    assertTrue(out.contains("length = " + MessageModelTest.MULTIPART.length() + "\n" + MessageModelTest.MULTIPART), out);
    out = run("", Render4Test.class, SYSTEM, "recip=tuser61", "domain=mail.example");
    assertTrue(out.contains("MIME\tMESSAGE/RFC822\nNONE\t\tTEXT/PLAIN\n"), out);
    out = run("", Render2Test.class, SYSTEM, "recip=jane", "domain=example.com");
    // One inner message is expected from each of the two outer messages made by data().
    assertTrue(out.contains("Subject: Inner 1\r\n\r\nForwarded words 1") && out.contains("Subject: Inner 2\r\n\r\nForwarded words 2"), out);
  }

  @Test
  void mailboxAndMessageTestsPrintTheStructure() throws Exception
  {
    String out = run("", MailboxTest.class, SYSTEM, "recip=jane", "domain=example.com", "mailbox=inbox");
    assertTrue(out.contains("Folder mail 2\n\tUID = ") && out.contains("\t\tInner 2\n\t\t\tMimeContentType = message/rfc822\n"), out);
    out = run("", MessageTest.class, SYSTEM, "recip=jane", "domain=example.com");
    assertTrue(out.contains("\t\tBOUNDARY = b1\n") && out.contains("\t\tInner 1\n\t\t\tOwning Message = "), out);
    // An unknown mailbox must show error IFS-30619 in the output while, per run(), still exiting
    // with 0.
    out = run("", MailboxTest.class, SYSTEM, "recip=jane", "domain=example.com", "mailbox=nosuch");
    assertTrue(out.contains("IFS-30619"), out);
  }

  @Test
  void javamailProgramsReadAppendListDeleteAndSend() throws Exception
  {
    // Makes sure joe's inbox exists before the JavaMail programs open it.
    inbox(TestRepository.joe(), "joe");
    // JavamailTest3's output is not checked; the checks that follow read the inbox after it has
    // run.
    out(new JavamailTest3(a(JOE))::run);
    String out = out(new JavamailTest(a(JOE))::run);
    assertTrue(out.contains("\tJavamail send test\n") && out.endsWith("\nThis is a test.\r\n"), out);
    assertTrue(out(new JavamailTest2(a(JOE, "folder=Sub1"))::run).contains("Post-insert Subfolders\n\tSub1\n"));
    // By the time this runs, the inbox must be empty after JavamailDeleteTest.
    assertTrue(out(new JavamailDeleteTest(a(JOE))::run).endsWith("There are 0 messages in the inbox\n"));
    // JavamailTest4 runs in its own JVM with target/classes/transport ahead of the test class
    // path.
    run("target/classes/transport" + File.pathSeparator, JavamailTest4.class, JOE);
    await("/home/tuser61/mail/inbox", "To: tuser60@mail.example");
  }

  @Test
  void adkMailTestSendsADocument() throws Exception
  {
    LibrarySession joe = TestRepository.joe();
    DocumentDefinition d = new DocumentDefinition(joe);
    d.setName("a.bin");
    // The bytes 00 01 02 FF encode as AAEC for the first three and /w== for the last one, which is
    // what await() looks for below.
    d.setContentStream(new ByteArrayInputStream(new byte[] { 0, 1, 2, (byte) 255 }));
    ((Folder) new FolderPathResolver(joe).findPublicObjectByPath("/home/joe")).addItem(joe.createPublicObject(d));
    out(new AdkMailTest(a(JOE, "recip=tuser61@mail.example", "attachment=/home/joe/a.bin"))::run);
    await("/home/tuser61/mail/inbox", "\r\n\r\nAAEC/w==\r\n");
  }

  @Test
  void makeBinPrintsBase64() throws Exception
  {
    byte[] b = new byte[512];
    // Bytes 0 to 255 twice make 512 bytes, which is 170 full groups plus 2 bytes, so 171 groups of
    // 4 give 684 chars. With one pad "=", that is exactly 9 MIME lines of 76.
    for (int i = 0; i < b.length; i++) b[i] = (byte) i;
    // Base64.getMimeEncoder puts CRLF only between lines, so the final CRLF that MakeBin prints is
    // added to the expected text.
    assertEquals(Base64.getMimeEncoder().encodeToString(b) + "\r\n", out(() -> MakeBin.main(new String[0])));
  }

  /** Closing the encoder pads the last group and flushes the stream it wraps. */
  @Test
  void base64CloseFlushesTheWrappedStream() throws Exception
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // BufferedOutputStream holds bytes until it is flushed, so output reaching bytes shows that
    // close() flushed it.
    Base64FilterOutputStream base64 = new Base64FilterOutputStream(new BufferedOutputStream(bytes));
    base64.write("abcd".getBytes("US-ASCII"));
    base64.close();
    // "abc" encodes as YWJj, and the lone "d" is padded to ZA==.
    assertEquals("YWJjZA==\r\n", bytes.toString("US-ASCII"));
  }
}
