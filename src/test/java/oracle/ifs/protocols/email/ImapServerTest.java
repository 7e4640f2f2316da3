/*
 * Runs two IMAP servers in this JVM and drives each test over a socket as a client would. start()
 * makes a PKCS12 keystore with keytool and creates joe's inbox folder under /home/joe/mail. It
 * then launches a plain server on 11143 with a 3000 ms idle timeout and a TLS server on 11993 that
 * uses that keystore, and waits until both ports accept connections. Client sends tagged commands
 * and collects every line up to the reply carrying the current tag, or up to a "+" continuation.
 * The tests share one repository and one pair of servers, so each works in mailboxes of its own.
 */
package oracle.ifs.protocols.email;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Base64;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.ifs.beans.Folder;
import oracle.ifs.beans.FolderDefinition;
import oracle.ifs.beans.FolderPathResolver;
import oracle.ifs.beans.LibrarySession;
import oracle.ifs.protocols.email.imap4.server.Imap;

/** Jobs 1-12: the IMAP server (plain on 11143 with a 3 s idle timeout, TLS on 11993) in this JVM. */
public class ImapServerTest
{
  static final String P = "IFS.SERVER.PROTOCOL.IMAP.";

  @BeforeAll
  static void start() throws Exception
  {
    File wallet = new File("target/test-wallet.p12");
    // keytool fails if the alias is already in the keystore, so the file left by an earlier run is
    // removed first.
    wallet.delete();
    assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "imap",
        "-keyalg", "RSA", "-dname", "CN=localhost", "-storetype", "PKCS12", "-keystore", wallet.getPath(),
        "-storepass", "walletpw", "-keypass", "walletpw").inheritIO().start().waitFor());
    LibrarySession joe = TestRepository.joe();
    FolderDefinition inbox = new FolderDefinition(joe);
    inbox.setName("inbox");
    inbox.setAddToFolderOption((Folder) new FolderPathResolver(joe).findPublicObjectByPath("/home/joe/mail"));
    // The folder goes into /home/joe/mail, which the tests reach as INBOX.
    joe.createPublicObject(inbox);
    String[] common = { P + "Service=IfsTest", P + "SchemaPassword=ifs", P + "LocalHost=127.0.0.1", "loglevel=2" };
    SmtpOutboxTest.startServer(() -> Imap.main(with(common, P + "Port=11143", P + "Timeout=3000")));
    SmtpOutboxTest.startServer(() -> Imap.main(with(common, P + "SSLEnabled=true", P + "SSLPort=11993",
        P + "SSLWalletPath=" + wallet.getPath(), P + "SSLWalletPwd=walletpw")));
    // Tries up to 50 times, sleeping 200 ms after each failed try (about 10 s). If the ports never
    // open, the loop ends quietly and the tests fail on their first connection.
    for (int i = 0; i < 50; i++, Thread.sleep(200))
    {
      try (Socket a = new Socket("127.0.0.1", 11143); Socket b = new Socket("127.0.0.1", 11993)) { break; } catch (java.io.IOException e) { }
    }
  }

  /**
   * Appends b to a in a new array: the 4 common entries plus 2 more give 6.
   */
  static String[] with(String[] a, String... b)
  {
    String[] r = java.util.Arrays.copyOf(a, a.length + b.length);
    System.arraycopy(b, 0, r, a.length, b.length);
    return r;
  }

  /** A client connection; cmd sends a tagged command and returns all lines up to the tagged reply. */
  static class Client implements AutoCloseable
  {
    final Socket s;
    final BufferedReader in;
    final OutputStream out;
    final String greeting;
    /**
     * Last tag used. cmd increments it before sending, so the first command is t1.
     */
    int tag;

    Client(Socket s) throws Exception
    {
      this.s = s;
      // A missing reply fails the test after 15 s instead of hanging. ISO-8859-1 maps each byte to
      // one char, so 8-bit bytes and literal lengths survive the round trip.
      s.setSoTimeout(15000);
      in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
      out = s.getOutputStream();
      // The greeting is read here, so cmd never sees it as part of a reply.
      greeting = in.readLine();
    }

    Client() throws Exception { this(new Socket("127.0.0.1", 11143)); }

    String cmd(String command) throws Exception
    {
      return send(("t" + (++tag) + " " + command + "\r\n"));
    }

    /** Sends the command with the text as a literal at its end. */
    String append(String command, String text) throws Exception
    {
      // The literal size is text.length(). Under ISO-8859-1 that equals the byte count. The server
      // must answer with a "+" continuation before the text is sent.
      assertTrue(cmd(command + " {" + text.length() + "}").startsWith("+"));
      return send(text + "\r\n");
    }

    String send(String text) throws Exception
    {
      // The tag is not incremented, so text that finishes a command still matches that command's
      // tag. Lines are joined with '\n' because readLine drops the CR LF.
      String t = "t" + tag;
      out.write(text.getBytes("ISO-8859-1"));
      StringBuilder all = new StringBuilder();
      for (String line; (line = in.readLine()) != null; )
      {
        all.append(line).append('\n');
        if (line.startsWith(t + " ")) break;
        if (line.startsWith("+")) break;
      }
      return all.toString();
    }

    /**
     * Writes without reading; the caller reads the reply itself.
     */
    void raw(String text) throws Exception { out.write(text.getBytes("ISO-8859-1")); }

    public void close() throws Exception { s.close(); }
  }

  static Client joe() throws Exception
  {
    Client c = new Client();
    assertTrue(c.cmd("LOGIN joe joepw").contains("OK LOGIN"));
    return c;
  }

  @Test
  void greetsAndAnswersSimpleCommands() throws Exception
  {
    try (Client c = new Client())
    {
      assertEquals("* OK IMAP4rev1 Service Ready", c.greeting);
      assertTrue(c.cmd("CAPABILITY").startsWith("* CAPABILITY IMAP4rev1"));
      assertTrue(c.cmd("NOOP").contains("t2 OK"));
      // Each reply starts with its own tag. An unknown command and SELECT before login both get
      // BAD.
      assertTrue(c.cmd("FROB").startsWith("t3 BAD"));
      assertTrue(c.cmd("SELECT INBOX").startsWith("t4 BAD"));
      assertTrue(c.cmd("LOGOUT").startsWith("* BYE"));
    }
  }

  @Test
  void loginNeedsPasswordAndEmailProfile() throws Exception
  {
    try (Client c = new Client())
    {
      assertTrue(c.cmd("LOGIN joe wrong").startsWith("t1 NO"));
      // The system account is refused even though its password is right.
      assertTrue(c.cmd("LOGIN system manager").startsWith("t2 NO"));
      assertTrue(c.cmd("AUTHENTICATE PLAIN").startsWith("+"));
      // SASL PLAIN: empty authorization id, NUL, user, NUL, password, Base64-encoded. raw leaves
      // the tagged reply for readLine below.
      c.raw(Base64.getEncoder().encodeToString("\0joe\0joepw".getBytes()) + "\r\n");
      assertTrue(c.in.readLine().startsWith("t3 OK"));
    }
  }

  @Test
  void mailboxesAreManaged() throws Exception
  {
    try (Client c = joe())
    {
      assertTrue(c.cmd("CREATE Projects/Old").contains("OK CREATE"));
      assertTrue(c.cmd("LIST \"\" *").contains("\"Projects/Old\""));
      String top = c.cmd("LIST \"\" %");
      // LIST "%" stops at '/'. CREATE of Projects/Old also made Projects, which shows here without
      // its child.
      assertTrue(top.contains("\"Projects\"") && !top.contains("Projects/Old"), top);
      c.cmd("SUBSCRIBE Projects/Old");
      assertTrue(c.cmd("LSUB \"\" %/*").contains("* LSUB () \"/\" \"Projects/Old\""));
      c.cmd("UNSUBSCRIBE Projects/Old");
      assertFalse(c.cmd("LSUB \"\" *").contains("Projects/Old"));
      assertTrue(c.cmd("RENAME Projects/Old Projects/New").contains("OK RENAME"));
      assertTrue(c.cmd("DELETE Projects/New").contains("OK DELETE"));
      String all = c.cmd("LIST \"\" *");
      assertFalse(all.contains("Projects/"), all);
      assertTrue(c.cmd("STATUS INBOX (MESSAGES UIDVALIDITY)").startsWith("* STATUS"));
    }
  }

  @Test
  void messagesAreAppendedFetchedStoredCopiedAndExpunged() throws Exception
  {
    try (Client c = joe())
    {
      // Two body parts, "first" and "second", separated by the boundary b.
      String msg = "Subject: Hi\r\nContent-Type: multipart/mixed; boundary=b\r\n\r\n--b\r\n\r\nfirst\r\n--b\r\n\r\nsecond\r\n--b--\r\n";
      c.cmd("CREATE Archive");
      c.cmd("CREATE Work");
      assertTrue(c.append("APPEND Work (\\Flagged) \"15-Dec-2026 10:00:00 +0000\"", msg).contains("OK APPEND"));
      LibrarySession s = TestRepository.joe();
      ((Folder) new FolderPathResolver(s).findPublicObjectByPath("/home/joe/mail/Work")).addItem(
          MessageModelTest.parse(s, "Subject: From elsewhere\r\n\r\nfiled by another program\r\n"));
      assertTrue(c.cmd("EXAMINE Work").contains("[READ-ONLY]"));
      // EXAMINE opens the mailbox read-only, so STORE is refused.
      assertTrue(c.cmd("STORE 1 +FLAGS (\\Seen)").contains("NO"));
      String sel = c.cmd("SELECT Work");
      assertTrue(sel.contains("* 2 EXISTS") && sel.contains("[READ-WRITE]"), sel);
      String f = c.cmd("FETCH 1 (FLAGS INTERNALDATE RFC822.SIZE ENVELOPE BODYSTRUCTURE UID)");
      assertTrue(f.contains("\\Flagged") && f.contains("15-Dec-2026") && f.contains("\"Hi\"") && f.contains("\"MIXED\""), f);
      String parts = c.cmd("FETCH 1 (BODY.PEEK[2] BODY[1]<1.3>)");
      // <1.3> asks for 3 bytes of part 1 from offset 1: "first" gives "irs", and the reply names
      // the origin <1>.
      assertTrue(parts.contains("second") && parts.contains("BODY[1]<1> \"irs\""), parts);
      assertTrue(c.cmd("FETCH 1 (RFC822.HEADER)").contains("Subject: Hi"));
      assertTrue(c.cmd("FETCH 2 (RFC822.TEXT)").contains("filed by another program"));
      assertTrue(c.cmd("STORE 1 +FLAGS (\\Deleted \\Answered)").contains("\\Deleted"));
      // .SILENT suppresses the untagged FETCH response.
      assertFalse(c.cmd("STORE 1 -FLAGS.SILENT (\\Answered)").contains("FETCH"));
      assertTrue(c.cmd("COPY 2 Archive").contains("OK COPY"));
      // Message 1 carries \Deleted, so EXPUNGE removes it. Message 2 was copied to Archive
      // beforehand.
      assertTrue(c.cmd("EXPUNGE").contains("* 1 EXPUNGE"));
      assertTrue(c.cmd("CHECK").contains("OK CHECK"));
      assertTrue(c.cmd("STATUS Archive (MESSAGES)").contains("MESSAGES 1"));
      c.cmd("SELECT Archive");
      c.cmd("STORE 1 +FLAGS (\\Deleted)");
      // CLOSE expunges the deleted message in Archive without reporting it, so its count falls
      // from 1 to 0.
      assertTrue(c.cmd("CLOSE").contains("OK"));
      assertTrue(c.cmd("STATUS Archive (MESSAGES)").contains("MESSAGES 0"));
    }
  }

  @Test
  void literalsHoldTheirBytesAlone() throws Exception
  {
    try (Client c = new Client())
    {
      // The password goes as a literal.
      assertTrue(c.append("LOGIN joe", "joepw").contains("OK LOGIN"));
      c.cmd("CREATE Literals");
      int n = 0;
      for (int size : new int[] { 40, 510, 700 })
      {
        // "Subject: " (9) plus a 4-digit number, two CR LF pairs (4), size - 19 x's and a final CR
        // LF make exactly size bytes. For 40 that is 13 + 4 + 21 + 2 = 40.
        String msg = "Subject: " + (1000 + size) + "\r\n\r\n" + "x".repeat(size - 19) + "\r\n";
        assertTrue(c.append("APPEND Literals", msg).contains("OK APPEND"));
        // A NOOP answered under its own tag shows that the literal's bytes were not read as a
        // command.
        assertTrue(c.cmd("NOOP").contains("t" + c.tag + " OK NOOP"));
        c.cmd("SELECT Literals");
        String f = c.cmd("FETCH " + ++n + " (RFC822.SIZE BODY[])");
        assertTrue(f.contains("RFC822.SIZE " + size + " ") && f.contains("BODY[] {" + size + "}\n" + msg.replace("\r\n", "\n") + ")"), f);
      }
    }
  }

  @Test
  void searchAndUidCommands() throws Exception
  {
    try (Client c = joe())
    {
      c.cmd("CREATE Search");
      for (String subject : new String[] { "alpha", "beta" })
      {
        String msg = "Subject: " + subject + "\r\n\r\nbody " + subject + "\r\n";
        c.append("APPEND Search", msg);
      }
      c.cmd("SELECT Search");
      c.cmd("STORE 2 +FLAGS (\\Flagged)");
      assertTrue(c.cmd("SEARCH SUBJECT beta").startsWith("* SEARCH 2\n"));
      assertTrue(c.cmd("SEARCH OR FLAGGED BODY alpha").startsWith("* SEARCH 1 2\n"));
      assertTrue(c.cmd("SEARCH NOT FLAGGED SINCE 1-Jan-2020").startsWith("* SEARCH 1\n"));
      // substring(9) drops "* SEARCH ", leaving the UIDs in order.
      String uids = c.cmd("UID SEARCH ALL").split("\n")[0].substring(9);
      String second = uids.split(" ")[1];
      assertTrue(c.cmd("UID FETCH " + second + " (FLAGS)").contains("UID " + second));
      assertTrue(c.cmd("UID STORE " + second + " +FLAGS (\\Seen)").contains("\\Seen"));
      assertTrue(c.cmd("UID COPY " + second + " INBOX").contains("OK"));
    }
  }

  @Test
  void idleConnectionIsLoggedOut() throws Exception
  {
    try (Client c = joe())
    {
      // The 3000 ms server timeout is shorter than the client's 15 s, so the untagged BYE arrives
      // before readLine gives up. lines().count() then reads to the end of the stream.
      assertEquals("* BYE IMAP4rev1 Server logging out", c.in.readLine());
      assertDoesNotThrow(() -> c.in.lines().count(), "the server closes the connection");
    }
  }

  @Test
  void sessionRunsOverTls() throws Exception
  {
    SSLContext ctx = SSLContext.getInstance("TLS");
    // The trust manager accepts any certificate, since the keystore's one is self-signed by
    // keytool.
    ctx.init(null, new TrustManager[] { new X509TrustManager()
    {
      public void checkClientTrusted(java.security.cert.X509Certificate[] c, String a) { }
      public void checkServerTrusted(java.security.cert.X509Certificate[] c, String a) { }
      public java.security.cert.X509Certificate[] getAcceptedIssuers() { return new java.security.cert.X509Certificate[0]; }
    } }, null);
    try (Client c = new Client(ctx.getSocketFactory().createSocket("127.0.0.1", 11993)))
    {
      assertEquals("* OK IMAP4rev1 Service Ready", c.greeting);
      assertTrue(c.cmd("LOGIN joe joepw").contains("OK LOGIN"));
      assertTrue(c.cmd("SELECT INBOX").contains("OK [READ-WRITE]"));
    }
  }

  @Test
  void listAndLsubPatternsMatchWholeNames() throws Exception
  {
    try (Client c = joe())
    {
      // Pat.x and Patax test that '.' in a pattern matches only itself. Pat/home/joe/mail
      // resembles the repository path.
      for (String m : new String[] { "Pat/sub1/deep", "Pat/sub2", "Pat.x", "Patax", "Pat/home/joe/mail" }) c.cmd("CREATE " + m);
      String sub = c.cmd("LIST \"Pat/\" sub%");
      assertTrue(sub.contains("\"Pat/sub1\"") && sub.contains("\"Pat/sub2\"") && !sub.contains("deep"), sub);
      String top = c.cmd("LIST \"\" Pat%");
      assertTrue(top.contains("\"Pat\"") && top.contains("\"Patax\"") && !top.contains("Pat/"), top);
      // '%' does not cross '/', so it cannot reach Pat/sub1.
      assertFalse(c.cmd("LIST \"\" %sub1").contains("Pat/sub1"));
      String dot = c.cmd("LIST \"\" Pat.%");
      assertTrue(dot.contains("\"Pat.x\"") && !dot.contains("Patax"), dot);
      // A pattern holding '(' must still be answered with OK.
      assertTrue(c.cmd("LIST \"\" \"Pat(%\"").contains("OK LIST"));
      assertTrue(c.cmd("LIST \"Pat/home/joe/\" %").contains("OK LIST"));
      c.cmd("SUBSCRIBE Pat.x");
      assertTrue(c.cmd("LSUB \"\" /*").contains("\"Pat.x\""));
      c.cmd("SUBSCRIBE Pat/sub2");
      String below = c.cmd("LSUB \"\" Pat/%");
      assertTrue(below.contains("\"Pat/sub2\"") && !below.contains("Pat.x"), below);
    }
  }

  @Test
  void createFailsWhenAParentCannotBeMade() throws Exception
  {
    try (Client c = joe())
    {
      // The 4001-character parent cannot be made, and the whole CREATE answers NO.
      assertTrue(c.cmd("CREATE " + "p".repeat(4001) + "/Orphan").contains("NO CREATE"));
    }
  }

  @Test
  void partialFetchKeepsEightBitBytesAndExamineSetsNoFlag() throws Exception
  {
    try (Client c = joe())
    {
      c.cmd("CREATE Latin");
      // é and è each go as one byte under ISO-8859-1.
      c.append("APPEND Latin", "Subject: 8bit\r\n\r\ncaf\u00e9 cr\u00e8me\r\n");
      c.cmd("EXAMINE Latin");
      // EXAMINE is read-only, so fetching BODY[1] without PEEK sets no \Seen.
      assertFalse(c.cmd("FETCH 1 (BODY[1])").contains("\\Seen"));
      // Six bytes from offset 0 are c, a, f, é, space, c. The é stays a single byte.
      assertTrue(c.cmd("FETCH 1 (BODY.PEEK[1]<0.6>)").contains("BODY[1]<0> \"caf\u00e9 c\""));
    }
  }

  @Test
  void literalsRangesAndCommentsAreRead() throws Exception
  {
    try (Client c = new Client())
    {
      assertTrue(c.cmd("LOGIN {3}").startsWith("+"));
      // The three literal bytes "joe" and the rest of the line complete the command tagged t1.
      assertTrue(c.send("joe joepw\r\n").contains("OK LOGIN"));
      c.cmd("CREATE Comments");
      // A comment sits inside the Content-Type value, and the charset parameter must still reach
      // BODYSTRUCTURE.
      c.append("APPEND Comments", "Subject: c\r\nContent-Type: text/plain (c); charset=utf-8\r\n\r\nbody\r\n");
      c.cmd("SELECT Comments");
      String f = c.cmd("FETCH 1 (BODYSTRUCTURE UID)");
      assertTrue(f.contains("(\"charset\" \"utf-8\")"), f);
      long uid = Long.parseLong(f.replaceAll("(?s).*UID (\\d+).*", "$1"));
      // '*' stands for the largest UID, so a range starting above it still names the last message.
      assertTrue(c.cmd("UID FETCH " + (uid + 1) + ":* (FLAGS)").contains("UID " + uid), "n:* above the last UID names the last message");
    }
  }
}
