/*
 * Gives typed getters for the MIME attributes of a body-part relationship: content type and
 * parameters, transfer encoding, id, description, headers, disposition, counts and a lock flag.
 * Each getter reads one named attribute through the session. getByteCount adjusts the stored count
 * according to the encoding. For binary parts it computes a base64 size from the related
 * document's content. For 8bit parts it asks the server to fix a positive count and then
 * normalises the sign. getInputStream renders the part through the "BodyPartRenderer" policy,
 * which it looks up once per instance.
 */
package oracle.ifs.protocols.email.beans;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import oracle.ifs.beans.ContentObject;
import oracle.ifs.beans.Document;
import oracle.ifs.beans.LibrarySession;
import oracle.ifs.beans.Policy;
import oracle.ifs.beans.PropertyBundle;
import oracle.ifs.beans.TieFolderPathRelationship;
import oracle.ifs.common.AttributeValue;
import oracle.ifs.common.Collection;
import oracle.ifs.common.IfsException;
import oracle.ifs.common.PublicObjectInterface;
import oracle.ifs.server.S_LibraryObjectData;

/**
 * Support for BODYPARTRELATIONSHIP system class.
 *
 * @see oracle.ifs.beans.TieFolderPathRelationship
 */
public class BodyPartRelationship extends TieFolderPathRelationship
{
   // ====================================================================
   // Public static member constants
   // ====================================================================

   public static final String CLASS_NAME = "BODYPARTRELATIONSHIP";

   /**
    * Attribute Constants
    */
   public static final String MIMECONTENTTYPE_ATTRIBUTE = "MIMECONTENTTYPE";
   public static final String MIMECONTENTTYPEPARAMETERS_ATTRIBUTE = "MIMECONTENTTYPEPARAMETERS";
   /**
    * These are alias names: each underscored constant holds the same string as its unseparated
    * counterpart, so either spelling names the same attribute. The getters use the unseparated
    * forms.
    */
   public static final String MIME_CONTENT_TYPE_ATTRIBUTE = MIMECONTENTTYPE_ATTRIBUTE;
   public static final String MIME_CONTENT_TYPE_PARAM_ATTRIBUTE = MIMECONTENTTYPEPARAMETERS_ATTRIBUTE;
   public static final String MIME_CONTENT_TRANSFER_ENCODING_ATTRIBUTE = "MIMECONTENTTRANSFERENCODING";
   public static final String MIME_CONTENT_ID_ATTRIBUTE = "MIMECONTENTID";
   public static final String MIME_CONTENT_DESCRIPTION_ATTRIBUTE = "MIMECONTENTDESCRIPTION";
   public static final String MIME_HEADER_ATTRIBUTE = "MIMEHEADER";
   public static final String MIME_CONTENT_DISPOSITION_ATTRIBUTE = "MIMECONTENTDISPOSITION";
   public static final String MIMECONTENTDISPOSITIONPARAM_ATTRIBUTE = "MIMECONTENTDISPOSITIONPARAMETERS";
   public static final String MIMECONTENTTRANSFERENCODING_ATTRIBUTE = "MIMECONTENTTRANSFERENCODING";
   public static final String MIMECONTENTID_ATTRIBUTE = "MIMECONTENTID";
   public static final String MIMECONTENTDESCRIPTION_ATTRIBUTE = "MIMECONTENTDESCRIPTION";
   public static final String MIMEHEADER_ATTRIBUTE = "MIMEHEADER";
   public static final String MIMECONTENTDISPOSITION_ATTRIBUTE = "MIMECONTENTDISPOSITION";
   public static final String MIMECONTENTDISPOSITIONPARAMETERS_ATTRIBUTE = "MIMECONTENTDISPOSITIONPARAMETERS";
   public static final String RELATIONSHIPLOCK_ATTRIBUTE = "RELATIONSHIPLOCK";
   public static final String BYTECOUNT_ATTRIBUTE = "BYTECOUNT";
   public static final String LINECOUNT_ATTRIBUTE = "LINECOUNT";

   //=====================================================================
   // Protected constructor
   //=====================================================================

   protected BodyPartRelationship(LibrarySession poLibraryServer, Long poiID, Long poiClassID,
         S_LibraryObjectData poData) throws oracle.ifs.common.IfsException
   {
      // The arguments go unchanged to the superclass constructor.
      super(poLibraryServer, poiID, poiClassID, poData);

   }

   /**
    * Get the content type of BodyPartRelationship object.
    *
    * @return The content type.
    *
    */
   public String getContentType() throws oracle.ifs.common.IfsException
   {
      AttributeValue poValue = this.getAttributeByUpperCaseName(MIMECONTENTTYPE_ATTRIBUTE);
      return poValue.getString(this.m_Session);
   }

   /**
    * Get the content type parameter of BodyPartRelationship object.
    *
    * @return The content type parameters.
    *
    */
   public PropertyBundle getContentTypeParameter() throws oracle.ifs.common.IfsException
   {
      AttributeValue poValue = this.getAttributeByUpperCaseName(MIMECONTENTTYPEPARAMETERS_ATTRIBUTE);
      // The attribute holds a public object reference, which is cast to PropertyBundle; any other
      // type fails with ClassCastException.
      return (PropertyBundle) poValue.getPublicObject(this.m_Session);
   }

   /**
    * Get the content transfer encoding of BodyPartRelationship object.
    *
    * @return The content transfer encoding.
    *
    */
   public java.lang.String getContentTransferEncoding() throws oracle.ifs.common.IfsException
   {
      AttributeValue poValue = this.getAttributeByUpperCaseName(MIMECONTENTTRANSFERENCODING_ATTRIBUTE);
      return poValue.getString(this.m_Session);
   }

   /**
    * Get the content id of BodyPartRelationship object.
    *
    * @return The content id.
    *
    */
   public java.lang.String getContentId() throws oracle.ifs.common.IfsException
   {
      AttributeValue poValue = this.getAttributeByUpperCaseName(MIMECONTENTID_ATTRIBUTE);
      return poValue.getString(this.m_Session);
   }

   /**
    * Return the boolean that indicates whether the relationship is locked or
    * not
    */
   public boolean isRelLocked() throws oracle.ifs.common.IfsException
   {
      AttributeValue poValue = this.getAttributeByUpperCaseName(RELATIONSHIPLOCK_ATTRIBUTE);
      return poValue.getBoolean(this.m_Session);
   }

   /**
    * Return the byte count of this body part
    */
   public long getByteCount() throws oracle.ifs.common.IfsException
   {
      // The encoding is read first because it decides how the stored count is adjusted.
      String contentTransferEncoding = getContentTransferEncoding();
      AttributeValue poValue;
      PublicObjectInterface po;
      long result;

      poValue = this.getAttributeByUpperCaseName(BYTECOUNT_ATTRIBUTE);
      // The stored value is the result for any encoding other than binary and 8bit, for a null
      // encoding, and for a binary part whose RIGHTOBJECT is not a Document.
      result = poValue.getLong(this.m_Session);

      if (contentTransferEncoding != null)
      {
         if (contentTransferEncoding.equalsIgnoreCase("binary"))
         {
            // Calculate the base64-encoded size (with CRLF every 76 chars) from content
            poValue = this.getAttribute("RIGHTOBJECT");
            po = poValue.getPublicObject(this.m_Session);

            if ((po instanceof Document) == true)
            {
               Document document = (Document) po;
               ContentObject co = document.getContentObject();
               // Each 3-byte group, rounded up, becomes 4 base64 characters. For example, 100
               // content bytes give (102 / 3) * 4 = 136.
               result = (co.getContentSize() + 2) / 3 * 4;
               // Adds 2 CRLF bytes for each started 76-character line. For example, (136 + 75) /
               // 76 = 2 lines, so the result is 136 + 4 = 140.
               result = result + ((result + 75) / (76) * 2);
            }
         }

         else if (contentTransferEncoding.equalsIgnoreCase("8bit"))
         {
            // A positive count is fixed by a server-side method, then re-read
            if (result > 0)
            {
               // The server method can rewrite BYTECOUNT, so the attribute is read again instead
               // of reusing the earlier value.
               this.invokeServerMethod("DYN_fixByteCount", null);
               poValue = this.getAttributeByUpperCaseName(BYTECOUNT_ATTRIBUTE);
               result = poValue.getLong(m_Session);
               // The refreshed value is made positive, so an 8bit part always returns a
               // non-negative count from either branch. For example, a stored -500 becomes 500,
               // and 0 stays 0.
               if (result < 0)
                  result = -result;
            }
            else
               // An already fixed byte count is stored negative
               result = -result;
         }
      }
      return result;
   }

   /**
    * Return the line count of this body part
    */
   public long getLineCount() throws oracle.ifs.common.IfsException
   {
      AttributeValue poValue = this.getAttributeByUpperCaseName(LINECOUNT_ATTRIBUTE);
      return poValue.getLong(this.m_Session);
   }

   /**
    * Get the content description of BodyPartRelationship object.
    *
    * @return The content description.
    *
    */
   public java.lang.String getContentDescription() throws oracle.ifs.common.IfsException
   {
      AttributeValue poValue = this.getAttributeByUpperCaseName(MIMECONTENTDESCRIPTION_ATTRIBUTE);
      return poValue.getString(this.m_Session);
   }

   /**
    * Get the content header of BodyPartRelationship object.
    *
    * @return The content header.
    *
    */
   public String[] getHeader() throws oracle.ifs.common.IfsException
   {
      AttributeValue poValue = this.getAttributeByUpperCaseName(MIMEHEADER_ATTRIBUTE);
      // The header attribute is multi-valued and comes back as a String array.
      return poValue.getStringArray(this.m_Session);
   }

   /**
    * Get the content disposition of BodyPartRelationship object.
    *
    * @return The content disposition.
    *
    */
   public java.lang.String getContentDisposition() throws oracle.ifs.common.IfsException
   {
      AttributeValue poValue = this.getAttributeByUpperCaseName(MIMECONTENTDISPOSITION_ATTRIBUTE);
      return poValue.getString(this.m_Session);
   }

   /**
    * Get the MimeContentDispositionParameters of BodyPartRelationship
    *
    * @return The Public Object representing MimeContentDisp. Params
    *
    */
   public PropertyBundle getContentDispositionParameters() throws oracle.ifs.common.IfsException
   {
      PublicObjectInterface poPublicObject;
      AttributeValue poValue = this
            .getAttributeByUpperCaseName(MIMECONTENTDISPOSITIONPARAMETERS_ATTRIBUTE);
      poPublicObject = poValue.getPublicObject(m_Session);
      return (PropertyBundle) poPublicObject;
   }

   /**
    * Renderer policy cached per instance; it is filled on the first getInputStream call and reused
    * after that.
    */
   Policy renderPol_ = null;

   public InputStream getInputStream() throws IOException
   {
      InputStream result = null;

      try
      {
         if (renderPol_ == null)
         {
            Collection pol_coll = this.m_Session.getPolicyCollection();
            // The policy is found by the name "BodyPartRenderer" in the session's policy
            // collection, and the result is cast to Policy.
            renderPol_ = (Policy) pol_coll.getItems("BodyPartRenderer");
         }
         // Renders with the policy's operation and name and passes null as the third argument.
         result = this.renderAsStream(renderPol_.getOperation(), renderPol_.getName(), null);
      }
      catch (IfsException x)
      {
         // The IfsException becomes an IOException that carries only its message.
         throw new IOException(x.getMessage());
      }

      return result;
   }

   public OutputStream getOutputStream() throws IOException
   {
      // Writing is not offered: null is returned instead of an exception being thrown.
      return null;
   }

   public int getCount()
   {
      // -1 is returned unconditionally.
      return -1;
   }

}
