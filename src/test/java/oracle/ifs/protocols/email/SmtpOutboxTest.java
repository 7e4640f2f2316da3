/*
 * Tests an SMTP server and an outbox agent run inside the test JVM against the test repository. A
 * one-time start() creates the /outbox folder, files one queued message, starts both servers on
 * daemon threads and waits until port 25 accepts connections. The tests then hold raw SMTP
 * conversations over a socket, file mail into /outbox, and run the Vrfy program in a child JVM.
 * Delivery happens on server threads, so results are polled from repository folders with await,
 * holds or holdsReport. All tests share the one running server, the same inboxes and the outbox,
 * so each test uses its own subject to keep its mail apart.
 */
package oracle.ifs.protocols.email;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.ifs.beans.Folder;
import oracle.ifs.beans.FolderPathResolver;
import oracle.ifs.beans.LibraryObject;
import oracle.ifs.beans.LibraryObjectDefinition;
import oracle.ifs.beans.LibrarySession;
import oracle.ifs.beans.PublicObject;
import oracle.ifs.beans.PublicObjectDefinition;
import oracle.ifs.common.AttributeValue;
import oracle.ifs.common.IfsException;
import oracle.ifs.protocols.email.beans.BodyPartRelationshipDefinition;
import oracle.ifs.protocols.email.beans.MailDocumentDefinition;
import oracle.ifs.protocols.email.beans.Message;
import oracle.ifs.protocols.email.beans.MessageDefinition;
import oracle.ifs.protocols.email.beans.Rfc822Message;
import oracle.ifs.protocols.email.outbox.OutboxAgent;
import oracle.ifs.protocols.email.parser.RFC822Parser;
import oracle.ifs.protocols.email.smtp.SmtpServer;
import oracle.ifs.protocols.email.smtp.Vrfy;

/** Jobs 13-18: the SMTP server on port 25 and the outbox agent, run in this JVM. */
public class SmtpOutboxTest
{
  /**
   * Key=value settings given to both SmtpServer.main and OutboxAgent.main. The last test passes
   * them again to start a second server on the same port.
   */
  static final String[] SERVICE = { "IFS.SERVER.PROTOCOL.SMTP.Service=IfsTest", "IFS.SERVER.PROTOCOL.SMTP.SchemaPassword=ifs",
      "IFS.SERVER.PROTOCOL.OUTBOX.Service=IfsTest", "IFS.SERVER.PROTOCOL.OUTBOX.SchemaPassword=ifs",
      "IFS.SERVER.SESSION.User=system", "port=25", "sessionCount=2", "OutboxPath=outbox", "ExpireDelay=3000",
      "TimerInterval=1" };

  /**
   * Keeps a second pair of servers from being started in this JVM if start runs again; a second
   * bind on port 25 would fail, as the last test shows.
   */
  static boolean started_;

  @BeforeAll
  static void start() throws Exception
  {
    if (started_) return;
    // Set before any setup work, so a setup that fails partway is not retried by a later call.
    started_ = true;
    LibrarySession system = TestRepository.connect("system", "manager");
    // Created at the root, so its path is /outbox, which is the path fileInOutbox and the tests
    // look up.
    oracle.ifs.beans.FolderDefinition outbox = new oracle.ifs.beans.FolderDefinition(system);
    outbox.setName("outbox");
    outbox.setAddToFolderOption(system.getRootFolder());
    system.createPublicObject(outbox);
    // Filed before the agent starts, so messagesFiledBeforeTheAgentStartsAreSent can show that
    // mail already waiting in the outbox is picked up.
    fileInOutbox(TestRepository.joe(), "Sender: joe@example.com\r\nTo: jane@example.com\r\nSubject: Queued\r\n\r\nwaited\r\n");
    // Each main runs on a daemon thread, so it cannot keep the JVM alive after the tests. A
    // failure there is only printed and shows up later as failed connections.
    startServer(() -> SmtpServer.main(SERVICE));
    startServer(() -> OutboxAgent.main(SERVICE));
    // Tries up to 50 times with 200 ms pauses, about 10 s in all, and continues silently if the
    // port never opens.
    for (int i = 0; i < 50; i++)
    {
      try (Socket s = new Socket("127.0.0.1", 25)) { break; } catch (java.io.IOException e) { Thread.sleep(200); }
    }
  }

  /**
   * Lets main methods that throw checked exceptions be passed as lambdas, which Runnable does not
   * allow.
   */
  interface Main { void run() throws Exception; }

  static void startServer(Main main)
  {
    Thread t = new Thread(() -> { try { main.run(); } catch (Exception e) { e.printStackTrace(); } });
    t.setDaemon(true);
    t.start();
  }

  /** Sends the lines, each followed by CRLF, and returns the first line of each reply. */
  static String[] talk(String... lines) throws Exception
  {
    try (Socket s = new Socket("127.0.0.1", 25))
    {
      BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
      OutputStream out = s.getOutputStream();
      // replies[0] is the greeting and replies[i + 1] answers lines[i]. For example, talk("HELO
      // x") returns two lines.
      String[] replies = new String[lines.length + 1];
      replies[0] = in.readLine();
      for (int i = 0; i < lines.length; i++)
      {
        out.write((lines[i] + "\r\n").getBytes("ISO-8859-1"));
        replies[i + 1] = in.readLine();
      }
      return replies;
    }
  }

  static Folder inbox(LibrarySession s, String user) throws Exception
  {
    return (Folder) new FolderPathResolver(s).findPublicObjectByPath("/home/" + user + "/mail/inbox");
  }

  /** Waits until the user's inbox holds a message with the subject. */
  static Rfc822Message await(LibrarySession s, String user, String subject) throws Exception
  {
    // The sleep in the update clause runs after each failed scan, so the wait is about 100 × 200
    // ms = 20 s before null is returned.
    for (int i = 0; i < 100; i++, Thread.sleep(200))
    {
      try
      {
        // IfsException is ignored because the inbox may not exist yet or may change during the
        // scan; the next pass retries.
        for (PublicObject p : inbox(s, user).getItems())
          if (p instanceof Rfc822Message && subject.equals(((Rfc822Message) p).getSubject())) return (Rfc822Message) p;
      }
      catch (IfsException e) { }
    }
    return null;
  }

  @Test
  void commandsGetTheirReplies() throws Exception
  {
    // Indices are one past the command position because r[0] is the greeting. For example, r[3]
    // answers EHLO and r[6] answers RCPT sent before any MAIL.
    String[] r = talk("HELO client", "NOOP", "EHLO client", "EXPN list", "FOO", "RCPT TO:<joe@example.com>", "RSET", "QUIT");
    assertTrue(r[0].startsWith("220 "), r[0]);
    assertTrue(r[1].startsWith("250 "));
    assertTrue(r[2].startsWith("250 "));
    assertTrue(r[3].startsWith("500 "));
    assertTrue(r[4].startsWith("502 "), r[4]);
    assertTrue(r[5].startsWith("500 unrecognized command : FOO"), r[5]);
    assertTrue(r[6].startsWith("503 "), r[6]);
    assertTrue(r[7].startsWith("250 "));
    assertTrue(r[8].startsWith("221 "));
  }

  @Test
  void dataIsDeliveredToEachLocalRecipient() throws Exception
  {
    // The DATA text is written as one "line" that ends with CRLF and "." on its own line, so the
    // whole body and its terminator get one reply, r[8]. "..starts" is dot-stuffed and must arrive
    // as ".starts".
    String[] r = talk("HELO client", "MAIL FROM:<jane@example.com>", "RCPT TO:<joe@example.com>",
        "RCPT TO:<jane@example.com>", "RCPT TO:<nobody@example.com>", "RCPT TO:<ann@example.com>", "DATA",
        "Subject: Smtp delivery\r\nTo: joe@example.com, jane@example.com\r\nContent-Type: multipart/mixed; boundary=b\r\n\r\n"
        + "--b\r\n\r\nline one\r\n..starts with a dot\r\n--b--\r\n.", "QUIT");
    assertTrue(r[3].startsWith("250 ") && r[4].startsWith("250 "));
    assertTrue(r[5].startsWith("550 "), r[5]);
    assertTrue(r[6].startsWith("452 "), r[6]);
    assertTrue(r[7].startsWith("354 "));
    assertTrue(r[8].startsWith("250 "), r[8]);
    LibrarySession s = TestRepository.connect("system", "manager");
    for (String user : new String[] { "joe", "jane" })
    {
      Rfc822Message m = await(s, user, "Smtp delivery");
      assertNotNull(m, user);
      // Body part 1 is the text between the boundaries, without the CRLF that comes before the
      // closing delimiter.
      assertEquals("line one\r\n.starts with a dot", MessageModelTest.read(m.getBodyPart("1").getBodyStream()));
      assertArrayEquals(new String[] { "joe@example.com", "jane@example.com" }, m.getToList());
    }
    assertFalse(holds(s, "ann", "Smtp delivery"));
  }

  static boolean holds(LibrarySession s, String user, String subject) throws Exception
  {
    try
    {
      for (PublicObject p : inbox(s, user).getItems())
        if (p instanceof Rfc822Message && subject.equals(((Rfc822Message) p).getSubject())) return true;
    }
    catch (IfsException e) { }
    return false;
  }

  @Test
  void vrfyTellsLocalAddresses() throws Exception
  {
    String[] r = talk("HELO client", "VRFY joe@example.com", "VRFY nobody@example.com", "QUIT");
    assertEquals("250 <joe@example.com>", r[2]);
    assertTrue(r[3].startsWith("550 "), r[3]);
    // VRFY inside a transaction must not add jane as a recipient. r[6] answers the message text
    // (greeting, HELO, MAIL, RCPT, VRFY, DATA come before it).
    r = talk("HELO client", "MAIL FROM:<joe@example.com>", "RCPT TO:<joe@example.com>", "VRFY jane@example.com",
        "DATA", "Subject: Verified only\r\n\r\nfor joe\r\n.", "QUIT");
    assertTrue(r[6].startsWith("250 "), r[6]);
    LibrarySession s = TestRepository.connect("system", "manager");
    assertNotNull(await(s, "joe", "Verified only"));
    assertFalse(holds(s, "jane", "Verified only"));
    // A local address is printed with the host suffix ".IFS:25"; the remote address on the next
    // line is printed without it.
    assertEquals("joe< @ example.com.IFS:25>", vrfy("joe@example.com"));
    assertEquals("someone< @ elsewhere.org>", vrfy("someone@elsewhere.org"));
  }

  /** What the Vrfy program prints for the address. */
  static String vrfy(String address) throws Exception
  {
    // Runs Vrfy in a child JVM on the same class path with stderr merged into stdout, so any error
    // text would appear in the returned string; the exit code must be 0.
    Process p = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), Vrfy.class.getName(),
        "port=25", address).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes()).trim();
    assertEquals(0, p.waitFor());
    return out;
  }

  static void fileInOutbox(LibrarySession s, String text) throws Exception
  {
    // Looked up once and made final so the anonymous repository can use it. Its postOperation
    // files every object the parser creates into the outbox.
    final Folder outbox = (Folder) new FolderPathResolver(s).findPublicObjectByPath("/outbox");
    new RFC822Parser(s).parse(new ByteArrayInputStream(text.getBytes("ISO-8859-1")), new TestRepository()
    {
      public void postOperation(LibraryObject o) throws IfsException { outbox.addItem((PublicObject) o); }
    }, null);
  }

  @Test
  void outboxMessagesAreSent() throws Exception
  {
    LibrarySession joe = TestRepository.joe();
    fileInOutbox(joe, "Sender: joe@example.com\r\nTo: jane@example.com\r\nSubject: Outbox mail\r\n\r\nbody as sent\r\n");
    LibrarySession s = TestRepository.connect("system", "manager");
    Rfc822Message m = await(s, "jane", "Outbox mail");
    assertNotNull(m);
    assertTrue(MessageModelTest.read(m.getContentStream()).endsWith("\r\n\r\nbody as sent\r\n"));
    // After jane receives the mail, waits up to about 10 s for the agent to empty the outbox.
    for (int i = 0; i < 50 && ((Folder) new FolderPathResolver(s).findPublicObjectByPath("/outbox")).getItems().length > 0; i++)
      Thread.sleep(200);
    assertEquals(0, ((Folder) new FolderPathResolver(s).findPublicObjectByPath("/outbox")).getItems().length);
  }

  @Test
  void messagesFiledBeforeTheAgentStartsAreSent() throws Exception
  {
    assertNotNull(await(TestRepository.connect("system", "manager"), "jane", "Queued"));
  }

  @Test
  void messageFoldersInTheOutboxAreRendered() throws Exception
  {
    LibrarySession joe = TestRepository.joe();
    MessageDefinition md = new MessageDefinition(joe);
    md.setName("folder message");
    md.setAttribute("CONTENTTYPE", AttributeValue.newAttributeValue("text/plain"));
    md.setAttribute("SENDER", AttributeValue.newAttributeValue(new String[] { "joe@example.com" }));
    md.setAttribute("TOADDRESS", AttributeValue.newAttributeValue(new String[] { "jane@example.com" }));
    md.setAttribute("RFC822HEADER", AttributeValue.newAttributeValue(new String[] { "Subject: Folder mail\r\n" }));
    Message msg = (Message) joe.createPublicObject(md);
    MailDocumentDefinition dd = new MailDocumentDefinition(joe);
    dd.setName("Doc");
    dd.setContentStream(new ByteArrayInputStream("rendered body\r\n".getBytes("US-ASCII")));
    msg.addItem(joe.createPublicObject(dd));
    ((Folder) new FolderPathResolver(joe).findPublicObjectByPath("/outbox")).addItem(msg);
    Rfc822Message m = await(TestRepository.connect("system", "manager"), "jane", "Folder mail");
    assertNotNull(m);
    assertEquals("rendered body\r\n", MessageModelTest.read(m.getBodyPart().getBodyStream()));
  }

  @Test
  void undeliverableMailIsBounced() throws Exception
  {
    LibrarySession joe = TestRepository.joe();
    fileInOutbox(joe, "From: joe@example.com\r\nSender: joe@example.com\r\nTo: nobody@example.com\r\nSubject: Lost mail\r\n\r\nno one\r\n");
    LibrarySession s = TestRepository.connect("system", "manager");
    // Polls for about 20 s for a bounce in joe's inbox. holdsReport accepts only a message that
    // mentions the lost subject and whose top part is MULTIPART/REPORT.
    for (int i = 0; i < 100 && !holdsReport(s); i++) Thread.sleep(200);
    assertTrue(holdsReport(s));
  }

  static boolean holdsReport(LibrarySession s) throws Exception
  {
    try
    {
      for (PublicObject p : inbox(s, "joe").getItems())
        if (p instanceof Rfc822Message && MessageModelTest.read(((Rfc822Message) p).getContentStream()).contains("Lost mail")
            && ((Rfc822Message) p).getBodyPart().getContentType().equals("MULTIPART/REPORT")) return true;
    }
    catch (IfsException e) { }
    return false;
  }

  @Test
  void aClientThatEndsWithoutQuitIsLetGo() throws Exception
  {
    try (Socket s = new Socket("127.0.0.1", 25))
    {
      // With a 10 s read timeout, a server that never closes the connection fails the test with a
      // timeout instead of hanging it.
      s.setSoTimeout(10000);
      BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
      in.readLine();
      s.getOutputStream().write("HELO client\r\n".getBytes("ISO-8859-1"));
      assertTrue(in.readLine().startsWith("250 "));
      // Half-closes the socket, so the server reads end of input without ever getting QUIT.
      s.shutdownOutput();
      String line = in.readLine();
      // An optional 421 reply may come first; after it, null must follow, meaning the server
      // closed the connection.
      if (line != null && line.startsWith("421 ")) line = in.readLine();
      assertNull(line);
    }
  }

  @Test
  void aServerWhosePortIsTakenFailsWithTheCause()
  {
    // Relies on start() already holding port 25, and expects the bind failure to come out of main
    // unchanged.
    assertThrows(java.net.BindException.class, () -> SmtpServer.main(SERVICE));
  }
}
