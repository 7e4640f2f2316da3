/*
 * Content object for a stored RFC 822 message. It reaches its root BodyPart through the
 * BODYPARTREFERENCE object-reference attribute, which Rfc822ContentObjectDefinition sets through
 * createBodyPartReferenceAttribute.
 */
package oracle.ifs.protocols.email.beans;

import oracle.ifs.beans.LibraryObject;
import oracle.ifs.beans.LibrarySession;
import oracle.ifs.beans.TieContentObject;
import oracle.ifs.common.IfsException;
import oracle.ifs.common.ObjectReferenceAttributeValue;
import oracle.ifs.server.S_LibraryObjectData;

public class Rfc822ContentObject extends TieContentObject {
   public static final String CLASS_NAME                  = "RFC822CONTENTOBJECT";
   public static final String BODYPARTREFERENCE_ATTRIBUTE = "BODYPARTREFERENCE";
   
   /**
    * Filled on the first successful lookup and reused afterwards; while it is still null, each
    * call reads the attribute again.
    */
   private BodyPart rootBodyPart_;
   
   protected Rfc822ContentObject(LibrarySession session, Long id,  Long classId, S_LibraryObjectData data) throws IfsException {
      super(session, id, classId, data);
   }
   public BodyPart getBodyPart()  throws IfsException {
      if (rootBodyPart_ == null) {
         ObjectReferenceAttributeValue orav = getObjectReferenceAttribute(BODYPARTREFERENCE_ATTRIBUTE);
         
         rootBodyPart_ = (BodyPart)orav.getValue();
      }
      return rootBodyPart_;
   }
}
