package oracle.ifs.protocols.email.parser;

import java.io.InputStream;
import java.util.Hashtable;

import oracle.ifs.beans.LibraryObject;
import oracle.ifs.beans.LibrarySession;
import oracle.ifs.beans.parsers.ParserCallback;
import oracle.ifs.common.IfsException;
import oracle.ifs.protocols.email.beans.Rfc822Message;
import oracle.ifs.protocols.email.beans.Rfc822MessageDefinition;

/**
 * Stores an RFC 822 message as one Rfc822Message. The message text becomes its content; the
 * server side (S_Rfc822Message) parses the content while it is stored, setting the address,
 * subject and date attributes, the header lines and the body part tree.
 */
public class RFC822Parser extends OctetStreamParser {

  /**
   * Every failure, including a null session, reaches the caller as IfsException 12600 naming this
   * class. parse(Document) and parse(Reader) are OctetStreamParser's, the first one reading the
   * document's content through parse(InputStream) below.
   */
  public RFC822Parser(LibrarySession session) throws IfsException {
    super(session);
  }

  /**
   * Creates one Rfc822Message with the given stream as its content. If preOperation returns null,
   * nothing is created and null is returned. postOperation runs only when a message was created.
   * Any exception becomes IfsException 12601, handed to the callback's signalException (thrown
   * when there is no callback); if that returns, the message is returned if it was created.
   */
  public LibraryObject parse(InputStream stream, ParserCallback callback,
			     Hashtable options)  throws IfsException {
    Rfc822Message msg = null;
     
    try {   
      Rfc822MessageDefinition def = new Rfc822MessageDefinition(m_Session);
      def.setContentStream(stream);
      
      if (callback != null) {
	def = (Rfc822MessageDefinition) callback.preOperation(null, def);
      } 
      
      if (def != null) {
	msg = (Rfc822Message) m_Session.createPublicObject(def);
	// Named after its id, with the ".eml" ending that ImapMessage keeps when it renames a copy.
	msg.setName(msg.getId() + ".eml");
      } 
      
      if (msg != null && callback != null) {
	callback.postOperation(msg);
      }	
    }
    catch (Exception e) {
      IfsException ie = new IfsException(12601,
					 e);
      if (callback == null) {
	throw ie;
      }
      callback.signalException(ie);
    }
    return msg;
  }
}
