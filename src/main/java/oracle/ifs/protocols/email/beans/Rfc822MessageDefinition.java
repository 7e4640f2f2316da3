package oracle.ifs.protocols.email.beans;

import java.io.InputStream;

import oracle.ifs.beans.ContentObjectDefinition;
import oracle.ifs.beans.DocumentDefinition;
import oracle.ifs.beans.LibraryObjectDefinition;
import oracle.ifs.beans.LibrarySession;
import oracle.ifs.common.AttributeValue;
import oracle.ifs.common.IfsException;
import oracle.ifs.common.ObjectReferenceAttributeValue;

/**
 * Provides a definition of a RFC822 message object stored in Oracle iFS.
 *
 */
public class Rfc822MessageDefinition extends DocumentDefinition
{
  private BodyPart rootBodyPart_;
  private Rfc822ContentObjectDefinition cod_;

/**
 * Construct and initialise a new Rfc822MessageDefinition without a library session.
 *
 * @exception IfsException if any error occurs
 */
  public Rfc822MessageDefinition () throws IfsException
  {
    // New messages start recent, unseen, unflagged, unanswered and not a draft.
    setClassname(Rfc822Message.CLASS_NAME);
    setAttribute(Rfc822Message.DRAFT_ATTRIBUTE,
                 AttributeValue.newAttributeValue(false));
    setAttribute(Rfc822Message.FLAGGED_ATTRIBUTE,
                 AttributeValue.newAttributeValue(false));
    setAttribute(Rfc822Message.ANSWERED_ATTRIBUTE,
                 AttributeValue.newAttributeValue(false));
    setAttribute(Rfc822Message.SEEN_ATTRIBUTE,
                 AttributeValue.newAttributeValue(false));
    setAttribute(Rfc822Message.RECENT_ATTRIBUTE,
                 AttributeValue.newAttributeValue(true));
  }

/**
 * Construct and initialise a new Rfc822MessageDefinition associated to a library session.
 *
 * @param session The library session to associate with this object definition
 *
 * @exception IfsException if any error occurs
 */
  public Rfc822MessageDefinition (LibrarySession session) throws IfsException
  {
    // Runs the defaults first, then binds the session that setCod passes to a new content
    // definition.
    this();
    m_Session = session;
  }

  public void setRootBodyPart( BodyPart rbp ) { rootBodyPart_ = rbp;}

  public BodyPart getBodyPart() { return rootBodyPart_; }

  public void createBodyPartReferenceAttribute() throws IfsException
  {
    // Makes sure an Rfc822 content definition exists to carry the reference.
    setCod();

    // Stores the part under "BODYPARTREFERENCE", the name Rfc822Message.getBodyPart reads. Call
    // setRootBodyPart first, or the reference holds null.
    ObjectReferenceAttributeValue orav =
      new ObjectReferenceAttributeValue( "BODYPARTREFERENCE", rootBodyPart_);

    cod_.setReferenceAttribute( orav );
  }

  public void setContentStream( InputStream is ) throws IfsException
  {
    // Must run before the superclass call, so the stream goes to an Rfc822 content definition.
    setCod();
    super.setContentStream( is );
  }

  public void setContentObjectDefinition( ContentObjectDefinition cod ) throws IfsException
  {
    // Only Rfc822 content definitions are accepted, and cod_ and the superclass always share the
    // same one.
    if( cod instanceof Rfc822ContentObjectDefinition )
    {
      cod_ = (Rfc822ContentObjectDefinition) cod;
      super.setContentObjectDefinition( cod );
    }
    else throw new IfsException( 0 );
  }

  private void setCod() throws IfsException
  {
    // Creates the definition once. One already given through setContentObjectDefinition is kept.
    if( cod_ == null )
    {
      cod_ = new Rfc822ContentObjectDefinition( m_Session );
      super.setContentObjectDefinition( cod_ );
    }
  }
}
