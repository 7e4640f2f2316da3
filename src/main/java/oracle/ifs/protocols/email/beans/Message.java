/*
 * Represents a stored mail message as a folder: its header fields and IMAP flags are attributes on
 * the library object, read through getAttributeByUpperCaseName with m_Session and written as new
 * AttributeValues. Two sizes are computed on demand and cached in their attributes with a sign
 * rule: a positive stored value means not yet computed, and the computed value is written back
 * negated so later calls only flip the sign. The byte count for 8bit content is measured from the
 * first MailDocument child. The RFC 822 size comes from rendering the message through a policy
 * held in static fields shared by all instances. getOwningObject follows MESSAGEOBJECT links up to
 * the object that owns the message.
 */
package oracle.ifs.protocols.email.beans;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Hashtable;

import oracle.ifs.beans.ContentObject;
import oracle.ifs.beans.Document;
import oracle.ifs.beans.LibraryObject;
import oracle.ifs.beans.LibrarySession;
import oracle.ifs.beans.Policy;
import oracle.ifs.beans.PropertyBundle;
import oracle.ifs.beans.PublicObject;
import oracle.ifs.beans.TieFolder;
import oracle.ifs.common.AttributeValue;
import oracle.ifs.common.Collection;
import oracle.ifs.common.IfsException;
import oracle.ifs.protocols.email.renderer.QuotedPrintableInputStream;
import oracle.ifs.server.S_LibraryObjectData;

/**
 * Being a TieFolder, its children come from getItems; the getId, getName and free methods of
 * MessageInterface are met by inherited methods, since this class declares none of them.
 */
public class Message extends TieFolder implements MailObject, MessageInterface {
   /**
    * Library class name set by MessageDefinition; the attribute constants that follow are the
    * upper-case names the getters pass to getAttributeByUpperCaseName.
    */
   public static final String CLASS_NAME                        = "MESSAGE";
   public static final String FROMADDRESS_ATTRIBUTE             = "FROMADDRESS";
   public static final String TOADDRESS_ATTRIBUTE               = "TOADDRESS";
   public static final String CCADDRESS_ATTRIBUTE               = "CCADDRESS";
   public static final String BCCADDRESS_ATTRIBUTE              = "BCCADDRESS";
   public static final String SENDER_ATTRIBUTE                  = "SENDER";
   public static final String SUBJECT_ATTRIBUTE                 = "SUBJECT";
   public static final String RFC822DATE_ATTRIBUTE              = "RFC822DATE";
   public static final String REPLYTO_ATTRIBUTE                 = "REPLYTO";
   public static final String INREPLYTO_ATTRIBUTE               = "INREPLYTO";
   public static final String MESSAGEID_ATTRIBUTE               = "MESSAGEID";
   public static final String RFC822SIZE_ATTRIBUTE              = "RFC822SIZE";
   public static final String RFC822HEADER_ATTRIBUTE            = "RFC822HEADER";
   public static final String CONTENTTYPE_ATTRIBUTE             = "CONTENTTYPE";
   public static final String CONTENTTYPEPARAMETERS_ATTRIBUTE   = "CONTENTTYPEPARAMETERS";
   public static final String MESSAGEUID_ATTRIBUTE              = "MESSAGEUID";
   public static final String RECENT_ATTRIBUTE                  = "RECENT";
   public static final String SEEN_ATTRIBUTE                    = "SEEN";
   public static final String FLAGGED_ATTRIBUTE                 = "FLAGGED";
   public static final String ANSWERED_ATTRIBUTE                = "ANSWERED";
   public static final String DRAFT_ATTRIBUTE                   = "DRAFT";
   public static final String MESSAGELOCK_ATTRIBUTE             = "MESSAGELOCK";
   public static final String BYTECOUNT_ATTRIBUTE               = "BYTECOUNT";
   public static final String LINECOUNT_ATTRIBUTE               = "LINECOUNT";
   public static final String CONTENTTRANSFERENCODING_ATTRIBUTE = "CONTENTTRANSFERENCODING";
   public static final String CONTENTDISPOSITION_ATTRIBUTE      = "CONTENTDISPOSITION";
   
   protected Message(LibrarySession session, Long id, Long classId, S_LibraryObjectData data) throws IfsException {
      super(session, id, classId, data);
   }
   /**
    * The result depends on the stored transfer encoding. For binary it is the base64-encoded size
    * of the first MailDocument child. For 8bit it is the quoted-printable-decoded length of that
    * child, cached in BYTECOUNT. For a null or any other encoding it is the stored BYTECOUNT
    * unchanged.
    */
   public long getByteCount() throws IfsException {
      AttributeValue av            = getAttributeByUpperCaseName(BYTECOUNT_ATTRIBUTE);
      long           nRet          = av.getLong(m_Session);
      av                           = getAttributeByUpperCaseName(CONTENTTRANSFERENCODING_ATTRIBUTE);
      String         sContentTransferEncoding = av.getString(m_Session);
      
      if (sContentTransferEncoding != null) {
         // This branch neither reads nor writes the sign cache, so it recomputes on every call
         // that finds a MailDocument, and returns the stored value unchanged when none exists.
         if (sContentTransferEncoding.equalsIgnoreCase("binary")) {
            //
            //  Need to calculate the base64 encoded size of this message, which involves
            //  getting the nested document (the top-level document in this Base64 encoded message),
            //  and then getting its length.  RFC 2045
            //
            PublicObject[] asItems = this.getItems();
            
            for (int i = 0; i < asItems.length; ++i) {
               PublicObject curPO = asItems[i];
               // Only the first MailDocument child is measured; other item types are skipped.
               if (curPO instanceof MailDocument) {
                  Document       doc           = (Document)curPO;
                  ContentObject  contentObject = doc.getContentObject();
                  
                  //
                  //  First, calculate the number of base64 encoded characters, ignoring line lengths
                  //  RFC 2045, section 6.8.  Base64 data is separated into lines of 76 chars, and
                  //  each line is terminated by a CR LF.  Thus, now find the number of whole lines needed,
                  //  and add the size of the CR LF pair for each line.  This math is kept in long values
                  //  and will return a long return value.
                  //
                  nRet = (contentObject.getContentSize() + 2) / 3;
                  nRet *= 4;
                  // Example: a 100-byte body gives (100+2)/3 = 34 groups and 34*4 = 136
                  // characters. That fills (136+75)/76 = 2 lines, so the result is 136 + 2*2 =
                  // 140. An empty body gives 0.
                  nRet += (nRet + 75) / 76 * 2;
                  return nRet;
               }
            }
            return nRet;
         }
         if (sContentTransferEncoding.equalsIgnoreCase("8bit")) {
            //
            //  A positive stored size has not been computed yet; a negative one is the cached value.
            if (nRet > 0) {
               try {
                  // Only the count of decoded bytes matters; the buffer contents are discarded
                  // after each read.
                  byte[]  nData       = new byte[2048];
                  int     nLength;
                  
                  //
                  //  This message may be a quoted printable body rendered as binary.  Thus,
                  //  we need to find any qp stuff and eat it.
                  PublicObject[]       asItems = this.getItems();
                  QuotedPrintableInputStream qpStream;
                  
                  // Same first-MailDocument rule as the binary branch.
                  for (int i = 0; i < asItems.length; ++i) {
                     PublicObject curPO = asItems[i];
                     if (curPO instanceof MailDocument) {
                        Document       doc           = (Document)curPO;
                        InputStream    docIStream    = doc.getContentStream();
                        
                        qpStream  = new QuotedPrintableInputStream(docIStream);
                        // The stored positive value was only the not-computed marker; the count is
                        // rebuilt from the decoded stream.
                        nRet      = 0;
                        // Closing the wrapper closes the document stream too, also on an error.
                        try {
                           // read returns -1 at end of stream, which ends the loop; each other
                           // result, including 0, is added to the count.
                           while ((nLength = qpStream.read(nData)) >= 0) {
                              nRet += nLength;
                           }
                        } finally {
                           qpStream.close();
                        }
                        // Stored negated so the next call takes the else branch and returns it
                        // without reading the content again. For example, 3000 decoded bytes are
                        // stored as -3000 and returned as 3000.
                        av = AttributeValue.newAttributeValue(-nRet);
                        setAttribute(BYTECOUNT_ATTRIBUTE, av);
                        //
                        //  help gc?
                        nData       = null;
                        docIStream  = null;
                        return nRet;
                     }
                  }
                  // With no MailDocument child, the positive stored value is returned and nothing
                  // is cached, so the next call searches again.
                  return nRet;
               }
               catch (IOException e) {
                  // A partial count is no size: the stored, not yet computed, value is returned.
                  nRet = getAttributeByUpperCaseName(BYTECOUNT_ATTRIBUTE).getLong(m_Session);
               }
            }
            else {
               //  change the sign to positive again
               nRet = -nRet;
            }
         }
      }
      
      return nRet;
   }
   /**
    * Returned exactly as stored, with none of the sign handling used for BYTECOUNT.
    */
   public long getLineCount() throws IfsException {
      AttributeValue av      = getAttributeByUpperCaseName(LINECOUNT_ATTRIBUTE);
      long           nRet    = av.getLong(m_Session);
      
      return nRet;
   }
   public long getUid() throws IfsException {
      AttributeValue av      = getAttributeByUpperCaseName(MESSAGEUID_ATTRIBUTE);
      long           nRet    = av.getLong(m_Session);
      
      return nRet;
   }
   /**
    * Protected, so the UID is written only from this class, its subclasses or the package.
    */
   protected void setUid(long uid) throws IfsException {
      AttributeValue av = AttributeValue.newAttributeValue(uid);
      
      setAttribute(MESSAGEUID_ATTRIBUTE, av);
   }
   public String[] getFromList() throws IfsException {
      AttributeValue av = getAttributeByUpperCaseName(FROMADDRESS_ATTRIBUTE);
      
      return av.getStringArray(m_Session);
   }
   public String[] getToList() throws IfsException {
      AttributeValue av = getAttributeByUpperCaseName(TOADDRESS_ATTRIBUTE);
      
      return av.getStringArray(m_Session);
   }
   public String[] getCcList() throws IfsException {
      AttributeValue av = getAttributeByUpperCaseName(CCADDRESS_ATTRIBUTE);
      
      return av.getStringArray(m_Session);
   }
   public String[] getBccList() throws IfsException {
      AttributeValue av = getAttributeByUpperCaseName(BCCADDRESS_ATTRIBUTE);
      
      return av.getStringArray(m_Session);
   }
   public String[] getSenderList() throws IfsException {
      AttributeValue av = getAttributeByUpperCaseName(SENDER_ATTRIBUTE);
      
      return av.getStringArray(m_Session);
   }
   public String[] getReplyToList() throws IfsException {
      AttributeValue av = getAttributeByUpperCaseName(REPLYTO_ATTRIBUTE);
      
      return av.getStringArray(m_Session);
   }
   public boolean isRecent() throws IfsException {
      AttributeValue av      = getAttributeByUpperCaseName(RECENT_ATTRIBUTE);
      boolean        bRet    = av.getBoolean(m_Session);
      
      return bRet;   
   }
   /**
    * Only clears the flag; no method here sets RECENT back to true.
    */
   public void clearRecent() throws IfsException {
      AttributeValue av = AttributeValue.newAttributeValue(false);
      
      setAttribute(RECENT_ATTRIBUTE, av);
   }
   /**
    * Read-only here: this class has no setter for MESSAGELOCK.
    */
   public boolean isMsgLocked() throws IfsException {
      AttributeValue av      = getAttributeByUpperCaseName(MESSAGELOCK_ATTRIBUTE);
      boolean        bRet    = av.getBoolean(m_Session);
      
      return bRet;   
   }
   public boolean isSeen() throws IfsException {
      AttributeValue av      = getAttributeByUpperCaseName(SEEN_ATTRIBUTE);
      boolean        bRet    = av.getBoolean(m_Session);
      
      return bRet;
   }
   /**
    * Returns the flag as it was before the write, so a caller can tell whether it changed; for
    * that, the read must come before setAttribute.
    */
   public boolean setSeen(boolean isSeen) throws IfsException {
      boolean        bRet    = isSeen();
      AttributeValue av      = AttributeValue.newAttributeValue(isSeen);
      
      setAttribute(SEEN_ATTRIBUTE, av);
      
      return bRet;
   }
   public boolean isDraft() throws IfsException {
      AttributeValue av      = getAttributeByUpperCaseName(DRAFT_ATTRIBUTE);
      boolean        bRet    = av.getBoolean(m_Session);
      
      return bRet;
   }
   /**
    * Same read-before-write order as setSeen: the previous DRAFT value is returned.
    */
   public boolean setDraft(boolean isDraft) throws IfsException {
      boolean        bRet    = isDraft();
      AttributeValue av      = AttributeValue.newAttributeValue(isDraft);
      
      setAttribute(DRAFT_ATTRIBUTE, av);
      
      return bRet;
   }
   public boolean isFlagged() throws IfsException {
      AttributeValue av      = getAttributeByUpperCaseName(FLAGGED_ATTRIBUTE);
      boolean        bRet    = av.getBoolean(m_Session);
      
      return bRet;   
   }
   /**
    * Same read-before-write order as setSeen: the previous FLAGGED value is returned.
    */
   public boolean setFlagged(boolean isFlagged) throws IfsException {
      boolean        bRet    = isFlagged();
      AttributeValue av      = AttributeValue.newAttributeValue(isFlagged);
      
      setAttribute(FLAGGED_ATTRIBUTE, av);
      
      return bRet;

   }
   public boolean isAnswered() throws IfsException {
      AttributeValue av      = getAttributeByUpperCaseName(ANSWERED_ATTRIBUTE);
      boolean        bRet    = av.getBoolean(m_Session);
      
      return bRet;   
   }
   /**
    * Same read-before-write order as setSeen: the previous ANSWERED value is returned.
    */
   public boolean setAnswered(boolean isAnswered) throws IfsException {
      boolean        bRet    = isAnswered();
      AttributeValue av      = AttributeValue.newAttributeValue(isAnswered);
      
      setAttribute(ANSWERED_ATTRIBUTE, av);
      
      return bRet;
   }

   /**
    * Taken from the library object's creation date rather than from a stored attribute.
    */
   public Date getReceivedDate() throws IfsException {
      return getCreateDate();
   }   
   /**
    * Stored RFC822DATE value, kept apart from the creation date returned by getReceivedDate.
    */
   public Date getRFC822Date() throws IfsException {
      AttributeValue av = getAttributeByUpperCaseName(RFC822DATE_ATTRIBUTE);
      
      return av.getDate( m_Session );
   }   
   public String getSubject() throws IfsException {
      AttributeValue av = getAttributeByUpperCaseName(SUBJECT_ATTRIBUTE);
      
      return av.getString(m_Session);
   }
   public String getInReplyTo() throws IfsException {
      AttributeValue av = getAttributeByUpperCaseName(INREPLYTO_ATTRIBUTE);
      
      return av.getString(m_Session);
   }
   public String getMessageId() throws IfsException {
      AttributeValue av = getAttributeByUpperCaseName(MESSAGEID_ATTRIBUTE);
      
      return av.getString(m_Session);
   }
   public String getContentType() throws IfsException {
      AttributeValue av = getAttributeByUpperCaseName(CONTENTTYPE_ATTRIBUTE);
      
      return av.getString(m_Session);
   }
   /**
    * The parameters are a PropertyBundle referenced by the attribute, not a string; the cast
    * throws ClassCastException if the reference holds another type.
    */
   public PropertyBundle getContentTypeParameter() throws IfsException {
      AttributeValue av = getAttributeByUpperCaseName(CONTENTTYPEPARAMETERS_ATTRIBUTE);
      
      return (PropertyBundle)av.getPublicObject(m_Session);
   }
   /**
    * Uses the same sign cache as BYTECOUNT: a positive stored value triggers a render and the
    * result is stored negated. Example: stored 500, render reports 812, so -812 is stored and 812
    * returned; the next call reads -812 and returns 812 without rendering. A stored 0 returns 0.
    */
   public int getRFC822Size() throws IfsException {
      AttributeValue av   = getAttributeByUpperCaseName(RFC822SIZE_ATTRIBUTE);
      long           size = av.getInteger(m_Session);
      
      if (size > 0) {
         Long                 length;
         Hashtable            outputParams = new Hashtable();
         
         //
         //  A positive stored size has not been computed yet: render the message
         //  to find the real size and cache it as a negative value.
         //
         size = -size;
         // The policy fields are static, so once the lookup succeeds, later Message instances
         // reuse it.
         if (RFC822RenderPol_ == null)
            createRenderPolicy(m_Session);
         // This table is passed to renderAsStream, and SIZE is read back from it afterwards as the
         // rendered length.
         outputParams.put( "SIZE", new Long(-1) );
         try {
            // The returned stream is not kept; the call is made only for the SIZE it reports
            // through outputParams.
            renderAsStream(RFC822Op_, RFC822Name_, outputParams);
            length = (Long)outputParams.get( "SIZE" );
            if (length != null)
               size = length.longValue();
            // else not initialized
            av = AttributeValue.newAttributeValue(-size);
            setAttribute(RFC822SIZE_ATTRIBUTE, av);
         }
         catch (IfsException e) {  //  if exception, leave initial value
            // Restores the positive stored value and writes nothing, so the render is tried again
            // on the next call.
            size = -size;
         }
      }
      else {
         //  change the sign to positive again
         size = -size;
      }
      
      return (int)size;
   }
   public String[] getRFC822Header() throws IfsException {
      AttributeValue av = getAttributeByUpperCaseName(RFC822HEADER_ATTRIBUTE);
      
      return av.getStringArray(m_Session);
   }
   //  Methods needed by MailObject Interface
   public long getMessageObjectId() throws IfsException {
      // MESSAGEOBJECT holds a reference to the object this mail object belongs to: read here as a
      // long id, and in getMessageObject as the object itself.
      AttributeValue av      = getAttributeByUpperCaseName("MESSAGEOBJECT");
      long           objectId = av.getLong(m_Session);

      
      return objectId;
   }
   public void setMessageObjectId(long id) throws IfsException {
      AttributeValue av      = AttributeValue.newAttributeValue(id);
      
      setAttribute("MESSAGEOBJECT", av);
   }

   public PublicObject getMessageObject() throws IfsException {
      AttributeValue av      = getAttributeByUpperCaseName("MESSAGEOBJECT");
      
      return (PublicObject)av.getPublicObject(m_Session);
   }
   /**
    * Follows MESSAGEOBJECT links from owner until it reaches a non-MailObject, a null link, or a
    * link to the object just visited. It returns the first non-MailObject reached, or else the
    * last MailObject visited. A null input returns null, and a non-MailObject input is returned
    * itself. Example: message A linking to folder B returns B; A linking to itself or to null
    * returns A.
    */
   public static LibraryObject getOwningObject (LibraryObject owner) throws IfsException {
      LibraryObject retObj=null;
      LibraryObject lastObj = null;
     
      while (owner!=null && owner instanceof MailObject && owner != lastObj) {
         retObj = owner;
         //also possible that owner == retObj
         lastObj=owner;
         owner=((MailObject)owner).getMessageObject();
      }
      if (owner != null)
         retObj=owner;
      return retObj;
   }         

   
   
   
   /**
    * Per-instance cache of the RFC822JmapiRender policy used by getInputStream, separate from the
    * static ImapRfc822Render policy used for sizes.
    */
   Policy renderPol_ = null;
   /**
    * Renders the whole message as a stream; an IfsException from the policy lookup or the render
    * is rethrown as an IOException carrying only its message.
    */
   public InputStream getInputStream() throws IOException {
      InputStream retVal = null;
      
      try {
         if (renderPol_ == null) {
            Collection polCollection = m_Session.getPolicyCollection();
            renderPol_ = (Policy)polCollection.getItems("RFC822JmapiRender");
         }
         retVal = renderAsStream(renderPol_.getOperation(), renderPol_.getName(), null);
      } catch (IfsException e) {
         throw new IOException(e.getMessage());
      }
      return retVal;
   }
   public OutputStream getOutputStream() throws IOException {
      return null;
   }
   public int getCount() {
      return -1;
   }
   /**
    * Shared by all instances and filled by createRenderPolicy; the name and operation are copied
    * out so getRFC822Size can pass them straight to renderAsStream.
    */
   static Policy RFC822RenderPol_   = null;
   static String RFC822Name_        = null;
   static String RFC822Op_          = null;
   
   /**
    * Any IfsException is swallowed. If RFC822RenderPol_ is left null, getRFC822Size calls this
    * again on its next use.
    */
   static void createRenderPolicy(LibrarySession session) {
      try {
         Collection  polCollection  = session.getPolicyCollection();
         
         RFC822RenderPol_  = (Policy)polCollection.getItems("ImapRfc822Render");
         RFC822Name_       = RFC822RenderPol_.getName();
         RFC822Op_         = RFC822RenderPol_.getOperation();
      }
      catch (IfsException e) { }
   }
}
