package oracle.ifs.protocols.email.beans;

import oracle.ifs.beans.FolderRelationshipDefinition;
import oracle.ifs.beans.LibrarySession;

/**
 * Support for a BODYPARTRELATIONSHIP system relationship type. To create, specify
 * the String literal BodyPartRelationship.CLASS_NAME
 * using the methods defined by LibrarySession.createRelationshipDefinition.
 *
 * @see oracle.ifs.beans.LibrarySession#createRelationshipDefinition
 * @see oracle.ifs.protocols.email.beans.BodyPartRelationship
 */
public class BodyPartRelationshipDefinition extends FolderRelationshipDefinition
{
   // =================================================================
   // Public "Constructors"
   // =================================================================

   public BodyPartRelationshipDefinition() throws oracle.ifs.common.IfsException
   {
      // Setting the class name makes relationships created from this definition
      // BODYPARTRELATIONSHIP objects.
      this.setClassname(BodyPartRelationship.CLASS_NAME);
   }

   public BodyPartRelationshipDefinition(LibrarySession poLibrarySession) throws oracle.ifs.common.IfsException
   {
      this();
      // this() runs first, so the class name is set before the session.
      this.m_Session = poLibrarySession;
   }
}
