/*
 * Records where one MIME part lies inside a stored message (header, body and end offsets),
 * together with its type, transfer encoding, charset, headers and child parts, forming a tree that
 * is serialized with the document. The stream getters build OffsetInputStream views over byte
 * ranges of the message's random-access content. The cleartext variants add buffering and MIME
 * transfer decoding, and the reader variants also convert the charset. The owning Rfc822Message is
 * transient, so setMsg must be called on the root after deserialization before the no-argument
 * stream getters return anything but null. getIndexableReaders walks the tree depth-first and
 * collects readers over text parts.
 */
package oracle.ifs.protocols.email.beans;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.mail.MessagingException;
import javax.mail.internet.MimeUtility;

import oracle.gss.util.NLSLocale;
import oracle.ifs.common.IfsException;
import oracle.ifs.common.PublicObjectInterface;
import oracle.ifs.common.RandomAccessContentInterface;

/**
 * Serializable within an iFS Document
 *
 */

public class BodyPart implements Serializable, BodyPartInterface
{
   // Constants

   public final static String CLASS_NAME = "BODYPART";

   // Private members

   private static final long serialVersionUID = 990900010000l;
   /**
    * Child parts in insertion order. getSubParts returns this same Vector, and setMsg, dump and
    * getIndexableReaders recurse through it, so this order fixes the order of their output.
    */
   private Vector children_ = new Vector();
   /**
    * Absolute offsets into the message content: the headers are [headerOffset_, bodyOffset_), the
    * body is [bodyOffset_, endOffset_) and the whole part is [headerOffset_, endOffset_). Nothing
    * here checks that the offsets are in order.
    */
   private long headerOffset_;
   private long bodyOffset_;
   private long endOffset_;
   /**
    * The counts are stored exactly as the setters give them; this class never derives them from
    * the offsets.
    */
   private long byteCount_;
   private long lineCount_;
   /**
    * The defaults describe a text/plain, 7bit, US-ASCII part until the setters override them.
    */
   private String contentType_ = "TEXT";
   private String contentSubtype_ = "PLAIN";
   private String contentTransferEncoding_ = "7bit";
   /**
    * getCleartextBodyReader may rewrite this field in place when the name begins with "iso8" or
    * "ISO8".
    */
   private String charset_ = "US-ASCII";
   /**
    * Transient, so this is null after deserialization until setMsg runs; until then the
    * no-argument stream getters return null.
    */
   private transient Rfc822Message msg_;
   private Hashtable headers_ = new Hashtable();
   /**
    * Transient, so a deserialized part reads false until contextIndex is called again.
    */
   private transient boolean contextIndex_;

   byte[] buffer_;

   // Constructors

   public BodyPart()
   {
   }

   // Public methods

   public void addHeader(String name, String value)
   {
      // The table is recreated if it is null. A repeated name replaces the earlier value, and
      // Hashtable rejects a null name or value with NullPointerException.
      if (this.headers_ == null)
         headers_ = new Hashtable();

      headers_.put(name, value);
   }

   public void addChild(BodyPart child)
   {
      this.children_.addElement(child);
   }

   // Note, setMsg also must set msg_ in every BodyPart in this part's hierarchy!
   protected void setMsg(Rfc822Message msg)
   {
      // The recursion below gives every descendant the same message, so one call on the root sets
      // up the whole tree.
      this.msg_ = msg;
      Enumeration enumeration = children_.elements();
      while (enumeration.hasMoreElements())
      {
         BodyPart curbp = (BodyPart)enumeration.nextElement();
         curbp.setMsg(msg);
      }
   }

   Object doClone() throws CloneNotSupportedException
   {
      return this.clone();
   }


   public void setHeaderOffset(long offset)
   {
      this.headerOffset_ = offset;
   }

   public void setBodyOffset(long offset)
   {
      this.bodyOffset_ = offset;
   }

   public void setEndOffset(long offset)
   {
      this.endOffset_ = offset;
   }

   public void setByteCount(long byteCount)
   {
      this.byteCount_ = byteCount;
   }

   public void setLineCount(long lineCount)
   {
      this.lineCount_ = lineCount;
   }

   public void setContentType(String contentType)
   {
      // Surrounding whitespace is dropped so that the case-insensitive comparisons in
      // getIndexableReaders match. A null argument fails in trim.
      this.contentType_ = contentType.trim();
   }

   public void setContentSubtype(String contentSubtype)
   {
      this.contentSubtype_ = contentSubtype.trim();
   }

   public void setEncoding(String encoding)
   {
      this.contentTransferEncoding_ = encoding;
   }

   public void setCharset(String charSet)
   {
      this.charset_ = (charSet != null) ? charSet : "US-ASCII";
   }

   public Dictionary getHeaderDictionary()
   {
      // Returns the live table, so a caller's changes alter this part's headers.
      return this.headers_;
   }

   public long getLineCount()
   {
      return this.lineCount_;
   }

   public long getByteCount()
   {
      return this.byteCount_;
   }

   public InputStream getCleartextBodyStream(RandomAccessContentInterface raci) throws IOException, IfsException
   {
      InputStream result = null;

      try
      {
         //  Get the raw body stream; raci had better be nonnull!
         result = new OffsetInputStream(this, raci, this.bodyOffset_, this.endOffset_);

         // On top of the raw stream, put a buffer
         result = new BufferedInputStream(result);

         // On top of the BufferedInputStream, put a decoding filter,
         // if needed
         result = MimeUtility.decode(result, this.contentTransferEncoding_);

      }
      catch (MessagingException mex)
      {
      }

      // If decode threw, result still holds the buffered raw stream, so the caller gets undecoded
      // bytes and no error.
      return result;
   }

   public InputStream getCleartextBodyStream() throws IOException, IfsException
   {
      InputStream result = null;

      if (this.msg_ == null)
         result = null;
      else
      {
         // Fetches the content through the owning message, then delegates to the raci overload.
         RandomAccessContentInterface raci = this.msg_.getRandomAccessContent(false);
         result = this.getCleartextBodyStream(raci);
      }
      return result;
   }

   public Reader getCleartextBodyReader(RandomAccessContentInterface raci) throws IOException, IfsException,
         UnsupportedEncodingException
   {
      Reader result = null;

      // Get stream
      InputStream is = this.getCleartextBodyStream(raci);

      // Get Java charset; rewrite "iso8..." names as "iso-8..."
      if (charset_.startsWith("iso8"))
         charset_ = "iso-" + charset_.substring(3);

      else if (charset_.startsWith("ISO8")) // DITTO
         charset_ = "iso-" + charset_.substring(3);

      String javaCharset = NLSLocale.getInstance().getJavaCharset(2 /*
                                                                     * MIME
                                                                     */, charset_);

      // A null mapping means the charset has no Java equivalent in the locale tables. The stream
      // has already been opened at this point.
      if (javaCharset == null)
         throw new UnsupportedEncodingException();

      result = new InputStreamReader(is, javaCharset);

      return result;
   }

   public Reader getCleartextBodyReader() throws IOException, IfsException, UnsupportedEncodingException
   {
      // Works like the raci overload, except that the stream comes from the owning message.
      Reader result = null;

      // Get stream
      InputStream is = this.getCleartextBodyStream();

      // Get Java charset; rewrite "iso8..." names as "iso-8..."
      if (charset_.startsWith("iso8"))
         charset_ = "iso-" + charset_.substring(3);

      else if (charset_.startsWith("ISO8")) // DITTO
         charset_ = "iso-" + charset_.substring(3);

      String javaCharset = NLSLocale.getInstance().getJavaCharset(2 /*
                                                                     * MIME
                                                                     */, charset_);

      if (javaCharset == null)
         throw new UnsupportedEncodingException();

      result = new InputStreamReader(is, javaCharset);

      return result;
   }

   public Vector getSubParts()
   {
      return children_;
   }

   public String getEncoding()
   {
      return this.contentTransferEncoding_;
   }

   public String getContentType()
   {
      // The two parts are joined with a slash; the defaults give "TEXT/PLAIN".
      return this.contentType_ + "/" + this.contentSubtype_;
   }

   // Return the raw (still transfer-encoded) body of the part
   public InputStream getBodyStream() throws IOException, IfsException
   {
      InputStream result;

      if (this.msg_ == null)
         result = null;
      else
      {
         final RandomAccessContentInterface raci =
               this.msg_.getRandomAccessContent(false);
         // No decoding layer is added, so the bytes keep their transfer encoding.
         result = new OffsetInputStream(this, raci, this.bodyOffset_, this.endOffset_);
      }
      return result;
   }

   // Return the stream at the MIME-headers of the message
   public InputStream getHeaderStream() throws IOException, IfsException
   {
      InputStream result;

      if (this.msg_ == null)
         result = null;
      else
      {
         final RandomAccessContentInterface raci =
               this.msg_.getRandomAccessContent(false);
         result = new OffsetInputStream(this, raci, this.headerOffset_, this.bodyOffset_);
      }
      return result;
   }

   public InputStream getInputStream() throws IOException
   {
      InputStream result = null;

      try
      {
         // The IfsException is dropped, so null means either that there is no owning message or
         // that the content lookup failed.
         result = this.getBodyStream();
      }
      catch (IfsException x)
      {
      }

      return result;
   }

   // Not supported.
   public OutputStream getOutputStream() throws IOException
   {
      // Always fails: a part cannot be written through this interface.
      throw new IOException();
   }

   public String getName()
   {
      String result = null;

      try
      {
         // The name comes from the owning message; an IfsException yields null.
         result = this.msg_.getName();
      }
      catch (IfsException x)
      {
      }

      return result;
   }

   // Return a stream over the entire bodypart
   public InputStream getContentStream() throws IOException, IfsException
   {
      InputStream result;

      if (this.msg_ == null)
         result = null;
      else
      {
         final RandomAccessContentInterface raci =
               this.msg_.getRandomAccessContent(false);
         result = new OffsetInputStream(this, raci, this.headerOffset_, this.endOffset_);
      }
      return result;
   }

   public void contextIndex(boolean flag)
   {
      this.contextIndex_ = flag;
   }

   public boolean getContextIndex()
   {
      return contextIndex_;
   }

   public PublicObjectInterface getPublicObject() throws IfsException
   {
      return null;
   }

   // helper class: a stream over the byte range [start, end) of the content
   public static class OffsetInputStream extends InputStream
   {
      /**
       * cpos_ is the next absolute offset to read and only moves forward; end_ is exclusive.
       */
      private long end_, cpos_;
      private RandomAccessContentInterface raci_;
      private byte[] buf_;
      private final BodyPart owner_;

      public OffsetInputStream(BodyPart owner, RandomAccessContentInterface raci, long start, long end)
            throws IOException
      {
         this.owner_ = owner;
         this.end_ = end;
         this.cpos_ = start;
         this.raci_ = raci;
         // One-byte scratch buffer reused by every read() call.
         this.buf_ = new byte[1]; // for read() -- single-byte read
      }

      public int read() throws IOException
      {
         int result = -1;

         try
         {
            if (cpos_ >= this.end_)
               result = -1;

            else
            if ((result = raci_.read(cpos_, buf_, 0, 1)) <= 0)
               result = -1;
            else
            {
               result = (this.buf_[0]);
               // Masking maps the signed byte to 0..255, so a 0xFF byte is not mistaken for the -1
               // end marker.
               result &= 0xff; // Unsigned byte value
               cpos_++;
            }
         }
         catch (IfsException x)
         {
         }
         return result;
      }

      public int read(byte[] b) throws IOException
      {
         return this.read(b, 0, b.length);
      }

      public int read(byte[] b, int off, int len) throws IOException
      {
         int result = -1;

         try
         {
            if (cpos_ >= end_)
               result = -1;

            else
            {
               // Clamps the request so that it never crosses end_. For example, with cpos_ 90,
               // end_ 100 and len 64, only 10 bytes are asked for. The int cast is in range
               // because the remainder is smaller than len.
               if (end_ - cpos_ >= len)
                  result = this.raci_.read(this.cpos_, b, off, len);
               else
                  result = this.raci_.read(this.cpos_, b, off, (int) (end_ - cpos_));
            }

            // The position moves only on a positive count. If raci_.read throws IfsException,
            // result stays -1, which callers see as end of stream.
            if (result > 0)
               cpos_ += result;
         }
         catch (IfsException x)
         {
         }
         return result;
      }

      public int available()
      {
         // Remaining bytes in the range, narrowed to int.
         return (int) (end_ - cpos_);
      }
   }

   public void dump(String indent) throws IOException, IfsException
   {
      if (this.buffer_ == null)
         this.buffer_ = new byte[1024];

      System.out.print(indent);

      // Prints one line per part: offsets, type/subtype, encoding, byte count and line count; then
      // its headers follow, indented by four spaces.
      System.out.println(this.headerOffset_
            + " "
            + this.bodyOffset_
            + " "
            + this.endOffset_
            + " "
            + this.contentType_
            + "/"
            + this.contentSubtype_
            + " "
            + this.contentTransferEncoding_
            + " "
            + this.byteCount_
            + " "
            + this.lineCount_);

      if (this.headers_ == null)
         this.headers_ = new Hashtable();

      for (Enumeration enumeration = this.headers_.keys(); enumeration.hasMoreElements();)
      {
         String key = (String) enumeration.nextElement();
         String parameter = (String) this.headers_.get(key);

         System.out.println(indent + "    " + key + ":" + parameter);
      }

      for (Enumeration elements = children_.elements(); elements.hasMoreElements();)
      {

         BodyPart curbp = (BodyPart) elements.nextElement();

         // Each nesting level adds one tab to the indent.
         curbp.dump(indent + "\t");
      }
   }

   public void getIndexableReaders(Vector readerVector, RandomAccessContentInterface raci)
         throws IOException, IfsException
   {
      // If any parts of this body part tree are text/*, add them to the vector
      // otherwise skip them
      if (this.contentType_.equalsIgnoreCase("text"))
      {
         // decode and add; text/html is added without the <Body> wrapper
         try
         {
            if (this.contentSubtype_.equalsIgnoreCase("html"))
            {
               // HTML text is added without the <Body> markers.
               readerVector.addElement(getCleartextBodyReader(raci));
            }
            else
            {
               // Other text subtypes are bracketed by marker readers, so a successful call adds
               // three readers in a row.
               readerVector.addElement(new StringReader("<Body>\r\n"));

               readerVector.addElement(getCleartextBodyReader(raci));

               readerVector.addElement(new StringReader("</Body>\r\n"));
            }
         }
         catch (UnsupportedEncodingException x)
         {
            // throw it away, with the opening marker added before it
            if (!this.contentSubtype_.equalsIgnoreCase("html"))
               readerVector.removeElementAt(readerVector.size() - 1);
         }
      }

      // If the message contains subparts, get their contents
      else if (this.contentType_.equalsIgnoreCase("Message") && this.contentSubtype_.equalsIgnoreCase("rfc822"))
      {

         // Iterate over all children to build "body" parts
         for (Enumeration elements = children_.elements(); elements.hasMoreElements();)
         {
            // A message/rfc822 part adds only what its children yield, not its own bytes.
            BodyPart curBp = (BodyPart) elements.nextElement();

            curBp.getIndexableReaders(readerVector, raci);
         }
      }

      // For multipart, iterate over all children for indexable parts
      else if (this.contentType_.equalsIgnoreCase("multipart"))
      {
         // Iterate over all children to build "body" parts
         for (Enumeration elements = children_.elements(); elements.hasMoreElements();)
         {
            // Multipart children are visited in order. A type other than text, message/rfc822 or
            // multipart adds nothing.
            BodyPart curBp = (BodyPart) elements.nextElement();

            curBp.getIndexableReaders(readerVector, raci);
         }
      }
   }

}
