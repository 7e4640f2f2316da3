/*
 * Builds the definition for creating a Message library object: it names the MESSAGE class, and the
 * session form also stores the session in the inherited m_Session field.
 */
package oracle.ifs.protocols.email.beans;

import oracle.ifs.beans.FolderDefinition;
import oracle.ifs.beans.LibraryObjectDefinition;
import oracle.ifs.beans.LibrarySession;
import oracle.ifs.common.IfsException;

public class MessageDefinition extends FolderDefinition implements MailObjectDefinition {
   public MessageDefinition() throws IfsException {
      super();
      
      setClassname(Message.CLASS_NAME);
   }
   public MessageDefinition(LibrarySession session) throws IfsException {
      this();
      
      m_Session = session;
   }
}
