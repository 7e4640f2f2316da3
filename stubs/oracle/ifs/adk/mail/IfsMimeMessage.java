/* Stand-in for the host's IfsMimeMessage: a MimeMessage that is made new or read from an RFC822MESSAGE of the "ifs" store. */
package oracle.ifs.adk.mail;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import oracle.ifs.common.IfsException;
import oracle.ifs.protocols.email.beans.Rfc822Message;

public class IfsMimeMessage extends MimeMessage
{
  Rfc822Message m_Item;

  public IfsMimeMessage(Session session) { super(session); }

  IfsMimeMessage(IfsFolder folder, int number, Rfc822Message item) throws MessagingException, IfsException
  {
    super(folder, item.getContentStream(), number);
    m_Item = item;
  }

  void number(int number) { setMessageNumber(number); }

  void expunged() { setExpunged(true); }
}
