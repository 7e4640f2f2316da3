/* Stand-in for the host's IfsMessage: a mail from the session's user, with a body and repository documents attached, that send() files in the outbox folder /outbox for the outbox agent. */
package oracle.ifs.adk.mail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import oracle.ifs.beans.Document;
import oracle.ifs.beans.Folder;
import oracle.ifs.beans.FolderPathResolver;
import oracle.ifs.beans.LibrarySession;
import oracle.ifs.protocols.email.parser.RFC822Parser;

public class IfsMessage
{
  private final LibrarySession m_Session;
  private final MimeMultipart m_Parts = new MimeMultipart();
  private String m_To;

  public IfsMessage(LibrarySession session) { m_Session = session; }

  public void setBody(String text) throws Exception
  {
    MimeBodyPart part = new MimeBodyPart();
    part.setText(text);
    m_Parts.addBodyPart(part, 0);
  }

  /** The recipients, comma separated. */
  public void setToHeader(String to) { m_To = to; }

  public void attach(Document document) throws Exception
  {
    MimeBodyPart part = new MimeBodyPart();
    part.setDataHandler(new DataHandler(new ByteArrayDataSource(document.getContentStream(), "application/octet-stream")));
    part.setFileName(document.getName());
    m_Parts.addBodyPart(part);
  }

  /** Files the message, from the user's address, in /outbox. */
  public void send() throws Exception
  {
    MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
    InternetAddress from = new InternetAddress(IfsStore.profileOf(m_Session).getEmailAddress());
    message.setFrom(from);
    message.setSender(from);
    message.setRecipients(MimeMessage.RecipientType.TO, InternetAddress.parse(m_To));
    message.setContent(m_Parts);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    message.writeTo(bytes);
    Folder outbox = (Folder) new FolderPathResolver(m_Session).findPublicObjectByPath("/outbox");
    new RFC822Parser(m_Session).parse(new ByteArrayInputStream(bytes.toByteArray()), new IfsFolder.Filer(outbox), null);
  }
}
