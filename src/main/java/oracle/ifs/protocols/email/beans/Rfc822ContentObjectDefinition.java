/*
 * Builds the definition for a new Rfc822ContentObject. It names the RFC822CONTENTOBJECT class and
 * assigns the Email Message format when a session is present. It also records a BodyPart as an
 * object-reference attribute, which Rfc822ContentObject.getBodyPart later reads back.
 */
package oracle.ifs.protocols.email.beans;

import java.io.IOException;

import oracle.ifs.beans.ContentObjectDefinition;
import oracle.ifs.beans.Format;
import oracle.ifs.beans.LibraryObjectDefinition;
import oracle.ifs.beans.LibrarySession;
import oracle.ifs.common.Collection;
import oracle.ifs.common.IfsException;
import oracle.ifs.common.ObjectReferenceAttributeValue;

public class Rfc822ContentObjectDefinition extends ContentObjectDefinition {
   private static final String FORMAT_NAME = "Email Message";

   private BodyPart rootBodyPart_;
   
   public Rfc822ContentObjectDefinition() throws IfsException {
      super();
      
      setClassname(Rfc822ContentObject.CLASS_NAME);
      setFormat();
   }
   public Rfc822ContentObjectDefinition(LibrarySession session) throws IfsException {
      super(session);
      
      setClassname(Rfc822ContentObject.CLASS_NAME);
      setFormat();
   }
   /**
    * Both constructors call this after setting the class name. It looks up the "Email Message"
    * format through m_Session; without a session (the no-argument constructor) no format is set.
    */
   private void setFormat() throws IfsException {
      if (m_Session == null)
         return;
      Collection formatCollection = m_Session.getFormatCollection();
      
      setFormat((Format)formatCollection.getItems(FORMAT_NAME));
   }
   /**
    * Wraps the body part in an object-reference value named BODYPARTREFERENCE and adds it to the
    * definition, so the created object can resolve its root BodyPart.
    */
   public void createBodyPartReferenceAttribute(BodyPart bodyPart) throws IOException, IfsException {
      ObjectReferenceAttributeValue orav = new ObjectReferenceAttributeValue(Rfc822ContentObject.BODYPARTREFERENCE_ATTRIBUTE, bodyPart);

      setReferenceAttribute(orav);
   }
}
