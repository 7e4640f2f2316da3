package oracle.ifs.protocols.email;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Locale;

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
import oracle.ifs.protocols.email.parser.OctetStreamParser;
import oracle.ifs.protocols.email.parser.RFC822Parser;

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
}
