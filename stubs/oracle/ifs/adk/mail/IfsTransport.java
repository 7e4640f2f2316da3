/* Stand-in for the host's IfsTransport: the JavaMail transport "ifs", which sends through the SMTP server on port 25 of this machine. */
package oracle.ifs.adk.mail;

import java.util.Properties;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.URLName;

import oracle.ifs.beans.LibrarySession;

public class IfsTransport extends Transport
{
  public IfsTransport(Session session, URLName url) { super(session, url); }

  public void setLibrarySession(LibrarySession session) { }

  /** Sends the message to the addresses given, and to no other. */
  public void sendMessage(Message message, Address[] addresses) throws MessagingException
  {
    Properties props = new Properties();
    props.put("mail.smtp.host", "localhost");
    props.put("mail.smtp.port", "25");
    Transport smtp = Session.getInstance(props).getTransport("smtp");
    smtp.connect();
    try
    {
      smtp.sendMessage(message, addresses);
    }
    finally
    {
      smtp.close();
    }
  }
}
