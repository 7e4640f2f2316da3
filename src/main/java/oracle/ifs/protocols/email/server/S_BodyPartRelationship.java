package oracle.ifs.protocols.email.server;

import oracle.ifs.common.AttributeValue;
import oracle.ifs.common.IfsException;
import oracle.ifs.server.S_Document;
import oracle.ifs.server.S_LibraryObjectData;
import oracle.ifs.server.S_LibrarySession;
import oracle.ifs.server.S_TieFolderPathRelationship;

/**
 * Body-part relationship type. It always reports itself versionable and offers a BYTECOUNT fix-up.
 */
public class S_BodyPartRelationship extends S_TieFolderPathRelationship {
   public S_BodyPartRelationship(S_LibrarySession session, S_LibraryObjectData data)
                                 throws IfsException
   {
      super(session, data);
   }

   public S_BodyPartRelationship(S_LibrarySession session, Long classId)
                                 throws IfsException
   {
      super(session, classId);
   }

    public boolean isVersionable() throws IfsException {
        trace(1, 8,
              "S_BodyPartRelationship.isVersionable");

        return true;
    }

   /***************************************************************************
    *	BYTECOUNT fix-up: stores the negated quoted-printable size of RIGHTOBJECT's
    *	content; any failure is ignored
    **************************************************************************/
   public java.io.Serializable DYN_fixByteCount(java.io.Serializable placeholder)
   {
      // Any exception leaves BYTECOUNT as it was, and the method still returns null.
      try {
         byte[] b = new byte[2048];
         AttributeValue value = getAttribute("RIGHTOBJECT");
         S_Document sdoc = (S_Document)m_Session.getPublicObject(value.getLongObject(m_Session));

         java.io.InputStream is = sdoc.getContentStream();
         is = new oracle.ifs.protocols.email.renderer.QuotedPrintableInputStream(is);

         int result = 0;
         int read;
         // This counts bytes after quoted-printable encoding, not the stored size. For example,
         // 5000 encoded bytes arrive as reads of 2048, 2048 and 904. The stream is closed also on
         // an error.
         try {
            while ((read = is.read(b)) >= 0) {
               result = result + read;
            }
         } finally {
            is.close();
         }

         // The count is stored negated, so 5000 encoded bytes become -5000.
         value = AttributeValue.newAttributeValue(-result);
         setAttribute("BYTECOUNT", value);

         b = null;
         is = null;
      } catch (Exception e) { }

      return null;
   }
}
