package oracle.ifs.protocols.email.beans;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

import oracle.ifs.beans.ContentObject;
import oracle.ifs.beans.Document;
import oracle.ifs.beans.LibraryObject;
import oracle.ifs.beans.LibrarySession;
import oracle.ifs.beans.PublicObject;
import oracle.ifs.beans.TieDocument;
import oracle.ifs.common.AttributeValue;
import oracle.ifs.common.IfsException;
import oracle.ifs.common.ObjectReferenceAttributeValue;
import oracle.ifs.server.S_LibraryObjectData;

/**
 * This class represents an RFC822Message objects stored in Oracle iFS.
 * Such objects contain non-content Metadata - such as the recipient list
 * and the message subject - and content.
 *
 * It has the following standard attributes:
 *
 *    + CreateBy - The user who dropped the message in iFS
 *    + CreateDate - Time the message was dropped
 *    + ModifyBy - The user who last modified the message.
 *    + ModifyDate - Last time the message was modified.
 *    + AccessBy - The user who last accessed the message.
 *    + AccessDate - Last time the message was accessed.
 *
 * Messages contain the following attribute messages:
 *
 *   + Sender - Sender of the message as per RFC 822.
 *   + FromAddress - Who the message is from.
 *   + ToAddress - To: list of message.
 *   + CcAddress - CC: list of message.
 *   + BccAddress - BCC: list.
 *   + Subject - Mail Subject.
 *   + RFC822Size - Size of the RFC822 message in bytes.
 *   + MessageUid - a unique identifier for this message within a mailbox.
 *   + Recent - If true, the message is 'new'.
 *   + Seen - If true, the message has been looked at.
 *   + Flagged - If true, the message has been marked 'important', or flagged.
 *   + Answered - If true, the messages has been replied to.
 *   + Draft - If true, then this message is a draft of an outgoing message.
 *   + RFC822Header - all the fields in the RFC822 header.
 */

public class Rfc822Message extends TieDocument implements MessageInterface
{

  /**
   * Class name of Rfc822Message objects in Oracle iFS.
   */
  public static final String CLASS_NAME = "RFC822MESSAGE";
  /**
   * These names are kept upper case because every getter here looks them up through
   * getAttributeByUpperCaseName.
   */
  public static final String SENDER_ATTRIBUTE = "SENDER";
  public static final String FROMADDRESS_ATTRIBUTE = "FROMADDRESS";
  public static final String TOADDRESS_ATTRIBUTE = "TOADDRESS";
  public static final String CCADDRESS_ATTRIBUTE = "CCADDRESS";
  public static final String BCCADDRESS_ATTRIBUTE = "BCCADDRESS";
  public static final String SUBJECT_ATTRIBUTE = "SUBJECT";

  public static final String RFC822DATE_ATTRIBUTE = "RFC822DATE";
  public static final String RFC822SIZE_ATTRIBUTE = "RFC822SIZE";
  public static final String MESSAGEUID_ATTRIBUTE = "MESSAGEUID";
  public static final String RECENT_ATTRIBUTE = "RECENT";
  public static final String SEEN_ATTRIBUTE = "SEEN";
  public static final String FLAGGED_ATTRIBUTE = "FLAGGED";
  public static final String ANSWERED_ATTRIBUTE = "ANSWERED";
  public static final String DRAFT_ATTRIBUTE = "DRAFT";
  public static final String RFC822HEADER_ATTRIBUTE = "RFC822HEADER";

  private BodyPart rootBodyPart_;

  protected Rfc822Message(LibrarySession session, Long id,
                          Long classId, S_LibraryObjectData data)
    throws IfsException
  {
    super( session, id, classId, data );
  }

  /**
   * Retreive the UID of this message.
   *
   * @return The UID of this message.
   * @exception IfsException if the object is deleted or if any error occurs.
   */
  public long getUid() throws IfsException
  {
    // Returns the object id, not the MESSAGEUID attribute, so a value written by setUid is not
    // what this returns.
    return getId();
  }

  /**
   * Set the UID of this message.
   *
   * @param uid The uid to set this message to have.
   * @exception IfsException if any error occurs.
   */
  protected void setUid( long uid ) throws IfsException
  {
    // Stores the uid as the MESSAGEUID attribute only; getUid does not read it back.
    AttributeValue value = AttributeValue.newAttributeValue( uid );

    setAttribute( MESSAGEUID_ATTRIBUTE, value );
  }

  /**
   * Retrieve the Sender list for this message.
   *
   * @return String array containing the sender headers
   */
  public String [] getSenderList() throws IfsException
  {
    AttributeValue value = getAttributeByUpperCaseName( SENDER_ATTRIBUTE );

    return value.getStringArray( m_Session );
  }

  /**
   * Retrieve the 'From' address list for this message.
   *
   * @return The 'From' address list as strings,
   */
  public String [] getFromList() throws IfsException
  {
    AttributeValue value = getAttributeByUpperCaseName( FROMADDRESS_ATTRIBUTE );

    return value.getStringArray( m_Session );
  }

  /**
   * Retrieve the 'To' address list for this message.
   *
   * @return The 'To' recipient list as strings.
   */
  public String [] getToList() throws IfsException
  {
    AttributeValue value = getAttributeByUpperCaseName( TOADDRESS_ATTRIBUTE );

    return value.getStringArray( m_Session );
  }

  /**
   * Retrieve the 'CC' recipient list for this message.
   *
   * @return String array of cc recipients.
   */
  public String [] getCcList() throws IfsException
  {
    AttributeValue value = getAttributeByUpperCaseName( CCADDRESS_ATTRIBUTE );

    return value.getStringArray( m_Session );
  }

  /**
   * Retrieves the BCC list for this message.
   *
   * @return String array of bcc recipients.
   */
  public String [] getBccList() throws IfsException
  {
    AttributeValue value = getAttributeByUpperCaseName( BCCADDRESS_ATTRIBUTE );

    return value.getStringArray( m_Session );
  }

  /**
   * Retrieve the 'recent' flag for this message
   *
   * @return TRUE if the message is 'recent' - i.e. never been accessed.
   */
  public boolean isRecent() throws IfsException
  {
    AttributeValue value = getAttributeByUpperCaseName( RECENT_ATTRIBUTE );

    return value.getBoolean( m_Session );
  }

  /**
   * Clears the 'recent' flag for this message.
   *
   * @exception IfsException if anything goes wrong - e.g. if the object is
   *  'offline'
   */
  public void clearRecent() throws IfsException
  {
    AttributeValue value = AttributeValue.newAttributeValue( false );

    setAttribute( RECENT_ATTRIBUTE, value );
  }

  /**
   * Check whether this message has been 'seen' - opened.
   *
   * @exception IfsException if anything goes wrong - e.g. if the object is
   *  'offline'
   */
  public boolean isSeen() throws IfsException
  {
    AttributeValue value = getAttributeByUpperCaseName( SEEN_ATTRIBUTE );

    return value.getBoolean( m_Session );
  }

  /**
   * Set the flag that determines whether this message has been 'seen' or not.
   *
   * @param seen The new 'seen' status for this message.
   */
  public boolean setSeen( boolean seen ) throws IfsException
  {
    // The old value must be read before the write below, because the caller gets the previous
    // 'seen' state back.
    boolean ret = isSeen();
    AttributeValue value = AttributeValue.newAttributeValue( seen );

    setAttribute( SEEN_ATTRIBUTE, value );
    return ret;
  }

  /**
   * Check whether this message is a 'draft'.
   *
   * @exception IfsException if anything goes wrong - e.g. if the object is
   *  'offline'
   */
  public boolean isDraft() throws IfsException
  {
    AttributeValue value = getAttributeByUpperCaseName( DRAFT_ATTRIBUTE );

    return value.getBoolean( m_Session );
  }

  /**
   * Set the flag that determines whether this message is a draft.
   *
   * @param draft The new 'draft' status for this message.
   */
  public boolean setDraft( boolean draft ) throws IfsException
  {
    // Read before writing so the previous 'draft' state can be returned.
    boolean ret = isDraft();
    AttributeValue value = AttributeValue.newAttributeValue( draft );

    setAttribute( DRAFT_ATTRIBUTE, value );
    return ret;
  }

  /**
   * Check whether this message has been flagged.
   *
   * @exception IfsException if anything goes wrong - e.g. if the object is
   *  'offline'
   */
  public boolean isFlagged() throws IfsException
  {
    AttributeValue value = getAttributeByUpperCaseName( FLAGGED_ATTRIBUTE );

    return value.getBoolean( m_Session );
  }

  /**
   * Flag this message.
   *
   * @param flagged The new 'flagged' status for this message.
   */
  public boolean setFlagged( boolean flagged ) throws IfsException
  {
    // Read before writing so the previous 'flagged' state can be returned.
    boolean ret = isFlagged();
    AttributeValue value = AttributeValue.newAttributeValue( flagged );

    setAttribute( FLAGGED_ATTRIBUTE, value );
    return ret;
  }

  /**
   * Check whether this message has been answered.
   *
   * @exception IfsException if anything goes wrong - e.g. if the object is
   *  'offline'
   */
  public boolean isAnswered() throws IfsException
  {
    AttributeValue value = getAttributeByUpperCaseName( ANSWERED_ATTRIBUTE );

    return value.getBoolean( m_Session );
  }

  /**
   * Set the flag that determines whether this message has been answered.
   *
   * @param answered The new 'answered' status for this message.
   */
  public boolean setAnswered( boolean answered ) throws IfsException
  {
    // Read before writing so the previous 'answered' state can be returned.
    boolean ret = isAnswered();;
    AttributeValue value = AttributeValue.newAttributeValue( answered );

    setAttribute( ANSWERED_ATTRIBUTE, value );
    return ret;
  }

  /**
   * Get the date this message was received into the mailbox.
   *
   * @return The received date.
   * @exception IfsException if anything goes wrong - e.g. if the object is
   *  'offline'
   */
  public Date getReceivedDate() throws IfsException
  {
    return getCreateDate();
  }

  /**
   * Get the date on this message.
   * This is not the same as the time the message was dropped into the Oracle iFS
   * mailbox.
   *
   * @return The RFC822 date on this message.
   * @exception IfsException if anything goes wrong - e.g. if the object is
   *  'offline'
   */
  public Date getRFC822Date() throws IfsException
  {
    AttributeValue value = getAttributeByUpperCaseName( RFC822DATE_ATTRIBUTE );

    return value.getDate( m_Session );
  }

  /**
   * Get the subject this message.
   *
   * @return The subject on this message.
   * @exception IfsException if anything goes wrong - e.g. if the object is
   *  'offline'
   */
  public String getSubject() throws IfsException
  {
    AttributeValue value = getAttributeByUpperCaseName( SUBJECT_ATTRIBUTE );
    return value.getString( m_Session );
  }

  /**
   * Get the size of this RFC 822 compatible message.
   * This value is the number of bytes of data in the content
   * object the message stores.
   */
  public long getRFC822Size() throws IfsException
  {
    // The size comes from the content object, not from the RFC822SIZE attribute.
    long ret = -1;
    ContentObject co = getContentObject();
    ret = co.getContentSize();
    return ret;
  }

  /**
   * Not supported; always returns null.
   *
   * @return null.
   */
  public InputStream getInputStream()
  {
    return null;
  }

  /**
   * Not supported; always returns null.
   *
   * @return null.
   */
  public OutputStream getOutputStream() throws IOException
  {
    return null;
  }

  /**
   * Not supported; always returns -1.
   */
  public int getCount()
  {
    return -1;
  }

  /**
   * Retrieve the root body part of this message for manipulation.
   */
  public BodyPart getBodyPart() throws IfsException
  {

    // The root part is cached after the first successful lookup. If the content is not an
    // Rfc822ContentObject, this returns null and the lookup is tried again on the next call.
    if (rootBodyPart_ == null)
    {
      ContentObject co = getContentObject();

      if ( co instanceof Rfc822ContentObject )
      {
        ObjectReferenceAttributeValue orav =
          co.getObjectReferenceAttribute( "BODYPARTREFERENCE");
        rootBodyPart_ = (BodyPart) orav.getValue();
        // Links the part back to this message; this runs only when the part is first loaded.
        rootBodyPart_.setMsg(this);
      }
    }
    return rootBodyPart_;
  }


  /**
   * Retrieve a specific body part of this message for manipulation.
   *
   * @param index The index, ie "1.1.3" result of IMAP fetch bodypart query
   */
  public BodyPart getBodyPart(String index) throws IfsException
  {
    // Walks an IMAP section path of 1-based numbers. A token that is not a number, such as HEADER
    // or TEXT, stops the walk at the current part.
    BodyPart curBodyPart = getBodyPart();
    Vector subParts = curBodyPart.getSubParts();
    int subPartCount = subParts.size();

    StringTokenizer st = new StringTokenizer( index, "." );

    String curToken = null;
    int curTokenNumber = 0;

    // A message whose root has no sub-parts has only section "1", which is the root itself. Any
    // other number throws. A second token starting with a digit also throws, while a word such as
    // "1.TEXT" returns the root.
    if( subPartCount == 0 )
    {
      // An empty index string has no token, so this throws NoSuchElementException.
      curToken = st.nextToken();
      if( Integer.parseInt( curToken ) != 1 )
        throw new ArrayIndexOutOfBoundsException();

      if( st.hasMoreTokens() )
      {
        curToken = st.nextToken();
        switch( curToken.charAt( 0 ) )
        {
          case '0':
          case '1':
          case '2':
          case '3':
          case '4':
          case '5':
          case '6':
          case '7':
          case '8':
          case '9':
            throw new ArrayIndexOutOfBoundsException();
        }
      }
    }
    else
    {
      try
      {
        curToken = null;
        // curToken may carry a token already read ahead for an embedded message
        while( curToken != null || st.hasMoreTokens() )
        {
          if( curToken == null ) curToken = st.nextToken();
          curTokenNumber = Integer.parseInt( curToken );
          // Section numbers are 1-based, so "3" selects element 2. Out-of-range numbers throw
          // ArrayIndexOutOfBoundsException.
          curBodyPart = (BodyPart) subParts.elementAt( curTokenNumber - 1 );
          subParts = curBodyPart.getSubParts();
          subPartCount = subParts.size();
          curToken = null;

          // An embedded message has one child, which is its own root part. The walk steps into
          // that child, so a path ending on a message part returns the embedded root, not the
          // message part.
          if( curBodyPart.getContentType().toUpperCase().startsWith( "MESSAGE" ) )
          {
            if( st.hasMoreTokens() )
            {
              // This token is read ahead to decide how to step into the embedded message. If it is
              // not consumed here, the next loop pass uses it as an index.
              curToken = st.nextToken();
              // "2.MIME" returns the message part at 2 itself rather than its embedded root.
              if( curToken.equalsIgnoreCase( "MIME" ) )
              {
                curToken = null;
                return curBodyPart;
              }

              curBodyPart = (BodyPart) curBodyPart.getSubParts().elementAt( 0 );
              subParts = curBodyPart.getSubParts();
              subPartCount = subParts.size();

              // If the embedded root is a single part, "1" names that part, so the token is
              // consumed. Example: "2.1" on a message/rfc822 part 2 whose body has no sub-parts
              // returns that body. With a multipart body, "2.3" keeps "3" and the next pass
              // selects sub-part 3.
              if( subPartCount == 0 && curToken.equalsIgnoreCase( "1" ) ) curToken = null;
            }
            else
              curBodyPart = (BodyPart) curBodyPart.getSubParts().elementAt( 0 );
          }
        }
      }
      catch( NumberFormatException nfe )
      {
        // Non-numeric tokens such as HEADER or TEXT end the walk at the deepest part reached so
        // far.
        return curBodyPart;
      }
    }

    return curBodyPart;
  }

  /**
  * Get the rfc822 header of this object as an array of strings - each one a header.
  */
  public String [] getRfc822Header() throws IfsException
  {
    AttributeValue value = getAttributeByUpperCaseName( RFC822HEADER_ATTRIBUTE );
    return value.getStringArray( m_Session );
  }

}
