package oracle.ifs.protocols.email;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.jupiter.api.Test;

import oracle.ifs.beans.Document;
import oracle.ifs.beans.Folder;
import oracle.ifs.beans.FolderPathResolver;
import oracle.ifs.beans.LibrarySession;
import oracle.ifs.beans.PublicObjectDefinition;
import oracle.ifs.common.AttributeValue;
import oracle.ifs.common.IfsException;
import oracle.ifs.protocols.email.beans.BodyPart;
import oracle.ifs.protocols.email.beans.BodyPartRelationshipDefinition;
import oracle.ifs.protocols.email.beans.EmailUserProfile;
import oracle.ifs.protocols.email.beans.EmailUserProfileCollectionResolver;
import oracle.ifs.protocols.email.beans.EmailUserProfileDefinition;
import oracle.ifs.protocols.email.beans.MailDocumentDefinition;
import oracle.ifs.protocols.email.beans.Message;
import oracle.ifs.protocols.email.beans.MessageDefinition;
import oracle.ifs.protocols.email.beans.Rfc822Message;
import oracle.ifs.protocols.email.beans.Rfc822MessageDefinition;
import oracle.ifs.protocols.email.parser.MultipartFilterInputStream;
import oracle.ifs.protocols.email.parser.OctetStreamParser;
import oracle.ifs.protocols.email.parser.ParserAddressList;
import oracle.ifs.protocols.email.parser.RFC822Parser;
import oracle.ifs.protocols.email.server.S_Rfc822Message;

/** Jobs 19-23: parsing into the repository, reading back, rendering, profiles, messages. */
public class MessageModelTest
{
  static final String MULTIPART =
      "From: Jane <jane@example.com>\r\nTo: joe@example.com, Ann <ann@example.org>\r\nCc: cc@example.org\r\n"
    + "Subject: Report\r\nDate: Tue, 15 Dec 2026 10:00:00 +0000\r\nMIME-Version: 1.0\r\n"
    + "Content-Type: multipart/mixed; boundary=\"b1\"\r\n\r\n"
    + "--b1\r\nContent-Type: text/plain; charset=us-ascii\r\n\r\nThe quarterly figures\r\n"
    + "--b1\r\nContent-Type: message/rfc822\r\n\r\n"
    + "From: ann@example.org\r\nSubject: Inner\r\nContent-Type: text/plain\r\n\r\nforwarded words\r\n"
    + "--b1\r\nContent-Type: application/octet-stream; name=\"a.bin\"\r\nContent-Transfer-Encoding: base64\r\n\r\nAAECAw==\r\n"
    + "--b1--\r\n";

  static Rfc822Message parse(LibrarySession s, String text) throws Exception
  {
    return (Rfc822Message) new RFC822Parser(s).parse(
        new ByteArrayInputStream(text.getBytes("ISO-8859-1")), new TestRepository(), null);
  }

  static String read(InputStream in) throws Exception { return new String(in.readAllBytes(), "ISO-8859-1"); }

  @Test
  void parsedMessageReadsBack() throws Exception
  {
    LibrarySession s = TestRepository.joe();
    Rfc822Message m = parse(s, MULTIPART);

    assertEquals("Report", m.getSubject());
    assertArrayEquals(new String[] { "Jane <jane@example.com>" }, m.getFromList());
    assertArrayEquals(new String[] { "joe@example.com", "Ann <ann@example.org>" }, m.getToList());
    assertTrue(m.isRecent());
    assertFalse(m.isSeen());
    assertEquals(MULTIPART.length(), m.getRFC822Size());
    assertEquals(MULTIPART, read(m.getContentStream()));

    BodyPart root = m.getBodyPart();
    assertEquals("MULTIPART/MIXED", root.getContentType());
    assertEquals(3, root.getSubParts().size());
    assertEquals("The quarterly figures", read(m.getBodyPart("1").getBodyStream()));
    assertEquals("Content-Type: text/plain; charset=us-ascii\r\n\r\n", read(m.getBodyPart("1").getHeaderStream()));
    assertEquals("forwarded words", read(m.getBodyPart("2.1").getBodyStream()));
    assertEquals("AAECAw==", read(m.getBodyPart("3").getBodyStream()));
    assertEquals("Inner", m.getBodyPart("2").getHeaderDictionary().get("SUBJECT"));
    assertEquals("MESSAGE/RFC822", m.getBodyPart("2.MIME").getContentType());

    String[] header = m.getRfc822Header();
    assertEquals("Subject: Report", header[3]);
    StringWriter index = new StringWriter();
    m.getFilteredContent().transferTo(index);
    assertTrue(index.toString().contains("The quarterly figures"));
    assertTrue(index.toString().contains("forwarded words"));
  }

  @Test
  void malformedMultipartIsRefused() throws Exception
  {
    LibrarySession s = TestRepository.joe();
    IfsException e = assertThrows(IfsException.class, () -> parse(s,
        "Subject: cut\r\nContent-Type: multipart/mixed; boundary=\"q\"\r\n\r\n--q\r\n\r\nno end\r\n"));
    assertTrue(e.containsErrorCode(74010), e.toString());
  }

  @Test
  void octetStreamBecomesMailDocument() throws Exception
  {
    LibrarySession s = TestRepository.joe();
    Document d = (Document) new OctetStreamParser(s).parse(
        new ByteArrayInputStream(new byte[] { 1, 2, 3 }), new TestRepository(), null);
    assertTrue(d instanceof oracle.ifs.protocols.email.beans.MailDocument);
    assertArrayEquals(new byte[] { 1, 2, 3 }, d.getContentStream().readAllBytes());
  }

  @Test
  void messageFolderRendersAsRfc822() throws Exception
  {
    LibrarySession s = TestRepository.joe();
    PublicObjectDefinition pb = new PublicObjectDefinition(s);
    pb.setClassname("PROPERTYBUNDLE");
    pb.setAttribute("BOUNDARY", AttributeValue.newAttributeValue("zz"));
    MessageDefinition md = new MessageDefinition(s);
    md.setName("msg");
    md.setAttribute("CONTENTTYPE", AttributeValue.newAttributeValue("multipart/mixed"));
    md.setAttribute("CONTENTTYPEPARAMETERS", AttributeValue.newAttributeValue(s.createPublicObject(pb)));
    md.setAttribute("RFC822HEADER", AttributeValue.newAttributeValue(new String[] {
        "Subject: Parts\r\n", "Content-Type: multipart/mixed; boundary=\"zz\"\r\n" }));
    Message msg = (Message) s.createPublicObject(md);
    String[] bodies = { "first part\r\n", "second part\r\n" };
    for (int i = 0; i < bodies.length; i++)
    {
      MailDocumentDefinition dd = new MailDocumentDefinition(s);
      dd.setName("part" + i);
      dd.setContentStream(new ByteArrayInputStream(bodies[i].getBytes("US-ASCII")));
      BodyPartRelationshipDefinition rd = new BodyPartRelationshipDefinition(s);
      rd.setAttribute("MIMECONTENTTYPE", AttributeValue.newAttributeValue("text/plain"));
      rd.setAttribute("MIMEHEADER", AttributeValue.newAttributeValue(new String[] { "Content-Type: text/plain\r\n" }));
      msg.addItem(s.createPublicObject(dd), rd);
    }
    String text = read(msg.getInputStream());
    assertEquals("Subject: Parts\r\nContent-Type: multipart/mixed; boundary=\"zz\"\r\n\r\n"
        + "--zz\r\nContent-Type: text/plain\r\n\r\nfirst part\r\n"
        + "\r\n--zz\r\nContent-Type: text/plain\r\n\r\nsecond part\r\n"
        + "\r\n--zz--\r\n", text);
  }

  @Test
  void profileAddressesAreCheckedAndFound() throws Exception
  {
    LibrarySession s = TestRepository.connect("system", "manager");
    EmailUserProfileDefinition def = new EmailUserProfileDefinition(s);
    def.setName("bad");
    def.setAttribute("EMAILADDRESS", AttributeValue.newAttributeValue("no at sign"));
    IfsException e = assertThrows(IfsException.class, () -> s.createObject(def));
    assertEquals(10104, e.getErrorCode());

    EmailUserProfile jane = (EmailUserProfile) new EmailUserProfileCollectionResolver(s)
        .getEmailUserProfileCollection().getItems("jane@example.com");
    assertEquals("jane@example.com", jane.getEmailAddress());
    e = assertThrows(IfsException.class, () -> jane.setEmailAddress("jane@@example"));
    assertEquals(10104, e.getErrorCode());
    assertEquals("jane@example.com", jane.getEmailAddress());
    e = assertThrows(IfsException.class, () -> new EmailUserProfileCollectionResolver(s)
        .getEmailUserProfileCollection().getItems("nobody@example.com"));
    assertEquals(12200, e.getErrorCode());
  }

  @Test
  void messagesComeFromTheEmailBundles() throws Exception
  {
    oracle.ifs.common.Localizer.getDefault().addExtendedResourceBundle("oracle.ifs.protocols.email.resources.EmailResources");
    Locale before = Locale.getDefault();
    try
    {
      Locale.setDefault(Locale.ENGLISH);
      String en = new IfsException(74012).getMessage();
      assertTrue(en.startsWith("IFS-74012: ") && en.length() > 12, en);
      for (Locale l : new Locale[] { Locale.JAPANESE, Locale.SIMPLIFIED_CHINESE, Locale.TRADITIONAL_CHINESE })
      {
        Locale.setDefault(l);
        String text = new IfsException(74012).getMessage();
        assertNotEquals(en, text);
        assertTrue(text.startsWith("IFS-74012: "));
      }
    }
    finally
    {
      Locale.setDefault(before);
    }
  }

  /** A MESSAGE folder holding parsed parts as the parser keeps them: header lines, body as sent. */
  static Message folder(LibrarySession s, String type, String encoding, String[] header, BodyPart... parts) throws Exception
  {
    MessageDefinition md = new MessageDefinition(s);
    md.setName("folder");
    md.setAttribute("CONTENTTYPE", AttributeValue.newAttributeValue(type));
    md.setAttribute("CONTENTTRANSFERENCODING", AttributeValue.newAttributeValue(encoding));
    md.setAttribute("RFC822HEADER", AttributeValue.newAttributeValue(header));
    PublicObjectDefinition pb = new PublicObjectDefinition(s);
    pb.setClassname("PROPERTYBUNDLE");
    pb.setAttribute("BOUNDARY", AttributeValue.newAttributeValue("zz"));
    md.setAttribute("CONTENTTYPEPARAMETERS", AttributeValue.newAttributeValue(s.createPublicObject(pb)));
    Message msg = (Message) s.createPublicObject(md);
    for (BodyPart p : parts)
    {
      MailDocumentDefinition dd = new MailDocumentDefinition(s);
      dd.setName(parts.length == 1 ? "Doc" : "part");
      dd.setContentStream(p.getBodyStream());
      if (parts.length == 1)
      {
        msg.addItem(s.createPublicObject(dd));
        continue;
      }
      BodyPartRelationshipDefinition rd = new BodyPartRelationshipDefinition(s);
      rd.setAttribute("MIMECONTENTTYPE", AttributeValue.newAttributeValue(p.getContentType()));
      rd.setAttribute("MIMECONTENTTRANSFERENCODING", AttributeValue.newAttributeValue(p.getEncoding()));
      rd.setAttribute("MIMEHEADER", AttributeValue.newAttributeValue(read(p.getHeaderStream()).replaceFirst("\r\n\\z", "").split("(?<=\r\n)")));
      msg.addItem(s.createPublicObject(dd), rd);
    }
    return msg;
  }

  static byte[] decoded(javax.mail.Part p) throws Exception { return p.getInputStream().readAllBytes(); }

  /** Renderers: parsed parts (bodies kept as sent) render to messages whose bodies decode as the parsed ones. */
  @Test
  void renderedBodiesDecodeAsParsed() throws Exception
  {
    LibrarySession s = TestRepository.joe();
    String text = "Subject: Parts\r\nMIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=\"zz\"\r\n\r\n"
      + "--zz\r\nContent-Type: text/plain; charset=iso-8859-1\r\nContent-Transfer-Encoding: 8bit\r\n\r\ncaf\u00e9 cr\u00e8me\r\n"
      + "--zz\r\nContent-Type: application/octet-stream\r\nContent-Transfer-Encoding: binary\r\n\r\n\u0000\u00ff\u0001\u0002\r\n"
      + "--zz\r\nContent-Type: text/plain; charset=iso-8859-1\r\nContent-Transfer-Encoding: quoted-printable\r\n\r\nna=EFve\r\n"
      + "--zz--\r\n";
    Rfc822Message m = parse(s, text);
    MimeMultipart sent = (MimeMultipart) new MimeMessage(null, new ByteArrayInputStream(text.getBytes("ISO-8859-1"))).getContent();

    Message msg = folder(s, "multipart/mixed", null, new String[] { "Subject: Parts\r\n", "Content-Type: multipart/mixed; boundary=\"zz\"\r\n" },
        m.getBodyPart("1"), m.getBodyPart("2"), m.getBodyPart("3"));
    MimeMultipart back = (MimeMultipart) new MimeMessage(null, msg.getInputStream()).getContent();
    assertEquals(3, back.getCount());
    for (int i = 0; i < 3; i++)
      assertArrayEquals(decoded(sent.getBodyPart(i)), decoded(back.getBodyPart(i)), "part " + (i + 1));

    for (int i = 0; i < 2; i++)
    {
      BodyPart p = m.getBodyPart("" + (i + 1));
      String[] header = read(p.getHeaderStream()).replaceFirst("\r\n\\z", "").split("(?<=\r\n)");
      msg = folder(s, p.getContentType(), p.getEncoding(), header, p);
      assertArrayEquals(decoded(sent.getBodyPart(i)), decoded(new MimeMessage(null, msg.getInputStream())), "single part " + (i + 1));
    }
  }

  /** MultipartFilterInputStream: delimiters cut by short base reads are found; a read gives bytes or -1. */
  @Test
  void multipartDelimitersCutByShortReadsAreFound() throws Exception
  {
    byte[] text = "--b\r\nfirst\r\n--b\r\nsecond\r\n--b--\r\n".getBytes("US-ASCII");
    MultipartFilterInputStream in = new MultipartFilterInputStream(new FilterInputStream(new ByteArrayInputStream(text))
    {
      public int read(byte[] b, int off, int len) throws IOException { return super.read(b, off, Math.min(len, 3)); }
    }, "b");
    StringBuilder segments = new StringBuilder();
    byte[] b = new byte[64];
    for (int i = 0; i < 10 && in.getState() != MultipartFilterInputStream.EXT_STATE_END_OF_FILE; i++)
    {
      for (int n; (n = in.read(b)) > 0; )
        segments.append(new String(b, 0, n, "US-ASCII"));
      segments.append('|');
      in.reset();
    }
    assertEquals("|--b\r\n|first|\r\n--b\r\n|second|\r\n--b--\r\n|", segments.toString());

    String inner = "Subject: inner\r\nX-Pad: %s\r\nContent-Type: multipart/alternative; boundary=\"in\"\r\n\r\n"
      + "--in\r\nContent-Type: text/plain\r\n\r\nplain\r\n--in\r\nContent-Type: text/html\r\n\r\n<p>html</p>\r\n--in--\r\n";
    LibrarySession s = TestRepository.joe();
    for (int pad = 3976; pad < 3986; pad++)
    {
      Rfc822Message m = parse(s, "Subject: outer\r\nContent-Type: multipart/mixed; boundary=\"out\"\r\n\r\n"
          + "--out\r\nContent-Type: message/rfc822\r\n\r\n" + String.format(inner, "p".repeat(pad)) + "\r\n--out--\r\n");
      assertEquals("plain", read(m.getBodyPart("1.1").getBodyStream()), "header pad " + pad);
    }
  }

  @Test
  void messageDefinitionWithoutSessionStores() throws Exception
  {
    Rfc822MessageDefinition def = new Rfc822MessageDefinition();
    def.setName("no session");
    def.setContentStream(new ByteArrayInputStream("Subject: Plain\r\n\r\nwords\r\n".getBytes("US-ASCII")));
    Rfc822Message m = (Rfc822Message) TestRepository.joe().createPublicObject(def);
    assertEquals("Plain", m.getSubject());
  }

  @Test
  void addressListIsCommaSeparated() throws Exception
  {
    String list = new ParserAddressList("joe@example.com, Ann <ann@example.org>").rfc822List();
    assertEquals("joe@example.com, Ann <ann@example.org>", list);
    assertEquals(2, new ParserAddressList(list).size());
  }

  /** S_Rfc822Message's date parser is shared by the server threads that insert messages. */
  @Test
  void datesParseOnManyThreads() throws Exception
  {
    class Dates extends S_Rfc822Message
    {
      Dates() throws IfsException { super(null, (Long) null); }
      static Date parse(String d) { return parseRfc822Date(d); }
    }
    String[] dates = { "Tue, 15 Dec 2026 10:00:00 +0000", "03 Jan 1999 23:59:59 -0800" };
    ExecutorService pool = Executors.newFixedThreadPool(4);
    try
    {
      Future<?>[] runs = new Future<?>[4];
      for (int t = 0; t < runs.length; t++)
      {
        String date = dates[t % 2];
        Date want = Dates.parse(date);
        runs[t] = pool.submit(() -> { for (int i = 0; i < 2000; i++) assertEquals(want, Dates.parse(date), date); return null; });
      }
      for (Future<?> f : runs)
        f.get();
    }
    finally
    {
      pool.shutdownNow();
    }
  }

  @Test
  void failedRenderLeavesTheStoredSize() throws Exception
  {
    LibrarySession s = TestRepository.joe();
    MessageDefinition md = new MessageDefinition(s);
    md.setName("no body");
    md.setAttribute("CONTENTTYPE", AttributeValue.newAttributeValue("text/plain"));
    md.setAttribute("RFC822HEADER", AttributeValue.newAttributeValue(new String[] { "Subject: No body\r\n" }));
    md.setAttribute("RFC822SIZE", AttributeValue.newAttributeValue(120));
    assertEquals(120, ((Message) s.createPublicObject(md)).getRFC822Size());
  }
}
