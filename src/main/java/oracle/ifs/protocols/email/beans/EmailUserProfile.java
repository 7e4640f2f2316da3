/*
 * Gives typed access to the e-mail address attribute of an extended user profile and reads and
 * writes it through the session's attribute API. It also names the attribute keys for the mail
 * directory location and the subscription list.
 */
package oracle.ifs.protocols.email.beans;

import oracle.ifs.beans.LibrarySession;
import oracle.ifs.beans.TieExtendedUserProfile;
import oracle.ifs.common.AttributeValue;
import oracle.ifs.server.S_LibraryObjectData;

public class EmailUserProfile extends TieExtendedUserProfile
{
   // ====================================================================
   // Public static member constants
   // ====================================================================

   public static final String CLASS_NAME = "EMAILUSERPROFILE";

   /**
    * Upper-case attribute names. Only EMAILADDRESS is read or written by this class.
    */
   public static final String EMAILADDRESS_ATTRIBUTE = "EMAILADDRESS";
   public static final String MAILDIRECTORYLOCATION_ATTRIBUTE = "MAILDIRECTORYLOCATION";
   public static final String SUBSCRIPTIONLIST_ATTRIBUTE = "SUBSCRIPTIONLIST";

   //=====================================================================
   // Protected constructor
   //=====================================================================

   protected EmailUserProfile(LibrarySession poLibraryServer,
         java.lang.Long poiID, java.lang.Long poiClassID,   
        S_LibraryObjectData poData) throws oracle.ifs.common.IfsException
   {
      // The arguments go unchanged to the superclass constructor.
      super(poLibraryServer, poiID, poiClassID,poData);
   }


   /**
    * Get the e-mail address of EmailUserProfile object.
    *
    * @return The e-mail address.
    *
    */
   public java.lang.String getEmailAddress() throws oracle.ifs.common.IfsException
   {
      // Looked up by its upper-case name and converted to a String with the current session.
      AttributeValue poValue = this.getAttributeByUpperCaseName(EMAILADDRESS_ATTRIBUTE);
      return poValue.getString(m_Session);
   }

   /**
    * Set the e-mail address of EmailUserProfile object.
    * 
    * @param emailAddress The e-mail address.
    * 
    */
   public void setEmailAddress(java.lang.String emailAddress) throws oracle.ifs.common.IfsException
   {
      // The address is wrapped as given and stored under EMAILADDRESS; this method does not check
      // its format.
      AttributeValue av = AttributeValue.newAttributeValue(emailAddress);
      this.setAttribute(EMAILADDRESS_ATTRIBUTE, av);
   }
}
