package oracle.ifs.protocols.email.imap4.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;
import java.util.Dictionary;

import oracle.ifs.beans.DirectoryUser;
import oracle.ifs.beans.LibrarySession;
import oracle.ifs.beans.PublicObject;
import oracle.ifs.beans.PublicObjectDefinition;
import oracle.ifs.common.IfsException;
import oracle.ifs.common.Transaction;
import oracle.ifs.protocols.email.beans.BodyPart;
import oracle.ifs.protocols.email.beans.Rfc822Message;
import oracle.ifs.protocols.email.nls.ImapEncodedWord;

/**
 * One message of a mailbox: cached flags and header data over its stored library object. A flag
 * change is either written at once or recorded in its *Changed_ field and dirty_ until checkpoint
 * writes it.
 */
class ImapMessage implements Cloneable, ImapConstants
{
    // Constants
  private boolean DEBUG = false;
  
  void printDebug(String s)     {  imap_.log(6,"[ImapMessage] " + s);  }
  
  private static final int READBUF = 255;
  
  String              subject_;
  Date                internalDate_;
  long                rfc822Size_;
  String              messageId_;               // from the Message-Id header field
  long                uid_;
  String              headerStr_;
  Dictionary          rfc822HeaderDict_;
  String              mimeType_;
  String              mimeSubtype_;
  String              contentEncoding_;
  String              contentDescription_;
  ImapTokenize        bodyPartList_;
  ImapConnection      recentConnection_;
  ImapMailbox         iMailbox_;
  String              contentType_;
  ImapTokenize        mimeTypeParams_;    // body parameter parenthesized list in body
  PublicObject         msgObj_;

  boolean             expunged_;
  boolean             newFlag_;
  boolean             notDirty_;
  int                 refCount_;          // Use reference counting and
                                          // defer deletion until idle

  synchronized void checkpoint() throws IfsException 
  {
  
      int num_of_attr = 11;
      int dir_entry_flags = 0;
      
      if (DEBUG) printDebug("checkpoint- Message " + uid_);
      
      // Nothing is written once expunged (notDirty_), when no change is pending, or when there is
      // no stored object.
      if (notDirty_ || !dirty_ || (msgObj_ == null)) return;

      dirty_ = false;

      // New messages have no flags to save yet.
      if (!newFlag_) {

        if (DEBUG) printDebug("Save message flags to : " + uid_);
        
        // For non-read message, clear the recent bit.
        Rfc822Message msg = (Rfc822Message)msgObj_;
        // Recent is only ever cleared in the store here, never set. setFlagRecent records no
        // separate change.
        if(!recent_) 
            msg.clearRecent();

        // set the read and unread flags
        if (seenChanged_) {
          msg.setSeen(seen_);
          seenChanged_ = false;
          // Reading a message also ends its Recent state, both in memory and in the store.
          if (seen_ && recent_) {
      
            // If message is read, remove recent bit flag. 
            recent_ = false;
            msg.clearRecent();
          }
        }

        // set the "answered" flag
        if (answeredChanged_) {
          msg.setAnswered(answered_);
          answeredChanged_ = false;
        }

        // set the "deleted" flag.
        if (deleteChanged_){
            
          if (delete_) {
            if (DEBUG) printDebug("Mark message deleted");
            msg.delete();

          } else {
            if (DEBUG) printDebug("Undelete message");
            msg.undelete();
          }
          deleteChanged_ = false;
        }

        // set the "flagged" flag
        if (flaggedChanged_) {
          msg.setFlagged(flagged_);
          flaggedChanged_ = false;
        }

        // set the "draft" flag
        if (draftChanged_) {
          msg.setDraft(draft_);
          draftChanged_ = false;
        }
      }

      // A clone starts with newFlag_ true, so its first checkpoint skips the flag writes and only
      // clears this marker.
      newFlag_ = false;
      // After an expunge, notDirty_ turns later checkpoint and update calls into no-ops.
      if (expunged_) {
        notDirty_ = true;
      }
  }

  ImapMessage()
  {
    // used only for clone - special case
  }

  ImapMessage(LibrarySession session, PublicObject library_Item,
              ImapMailbox mailbox, long uid, Imap imap) throws IfsException 
  {
    // set DEBUG flag
    imap_ = imap;
    if(imap_.isLogged(6)) {
      DEBUG = true;
    }
    
    msgObj_ = library_Item;

    newFlag_ = false;
    rfc822HeaderDict_ = null;
    headerStr_ = null;
    // -1 means the size is not loaded yet; getSize fetches and caches it on first use.
    rfc822Size_ = -1;
    expunged_ = false;
    recentConnection_ = null;
    notDirty_ = false;
    refCount_ = 0;

    dirty_ = false;
    seenChanged_ = false;
    deleteChanged_ = false;
    draftChanged_ = false;
    answeredChanged_ = false;
    flaggedChanged_ = false;

    iMailbox_ = mailbox;

    bodyPartList_  = null;
    contentType_ = null;

    // Likely to be reset later
    subject_ = "";

    mimeTypeParams_ = null;
    messageId_ = null;
    
    session_ = session;

    // For any other item type, uid_ stays 0 and every flag stays false.
    if (library_Item instanceof Rfc822Message) {
      try {
        Rfc822Message message = (Rfc822Message)library_Item;
        // Encode all subjects here, so no checking in list of mail later
        subject_ = message.getSubject();
        subject_ = ImapEncodedWord.encode(subject_);

        uid_ = uid;
        seen_ = message.isSeen();
        answered_ = message.isAnswered();
        delete_ = message.isDeleted();
        recent_ = message.isRecent();
        flagged_ = message.isFlagged();
        draft_ = message.isDraft();

        notDirty_ = expunged_;          // Should be false

        internalDate_ = message.getReceivedDate();
        
        if (DEBUG) printDebug("Message UID= " + uid_);
        if (DEBUG) printDebug("Message Subject=" + subject_);
      } catch (IfsException e) {
        imap_.log(6,e);
        throw(e);
      }
    }
  }

  // Update the proprieties of the message. The input is the messagInfo
  // with the new property values. 
  synchronized void update(ImapMessage message) 
  throws IfsException 
  {
      int flags = 0;
      BufferedReader reader = null;
      
      // We won't update if this is an empty or expunged message.
      if( !notDirty_ && !expunged_) {
      
        if (DEBUG) printDebug("Update message " + message.msgObj_);
        // Flags and UID are taken from the given message's stored object. This overwrites local
        // values that have not been checkpointed yet.
        if (message.msgObj_ instanceof Rfc822Message) {
          Rfc822Message msg = (Rfc822Message)message.msgObj_;

          // update the message
          seen_ = msg.isSeen();

          answered_ = msg.isAnswered();

          delete_ = msg.isDeleted();

          recent_ = msg.isRecent();

          flagged_= msg.isFlagged();

          draft_= msg.isDraft();

          uid_ = msg.getUid();

          notDirty_ = expunged_;          // Should be false

        }
      }
      if (DEBUG) printDebug("seen_=" + seen_ + " *" +
               "*  delete_=" + delete_ + " *" +
               "*  recent_=" + recent_);
  }


    protected String getMessageId() 
    {
        // Cached after the first lookup. A failed lookup caches an empty string, so it is not
        // retried.
        if (messageId_ == null) {
            try {
                // Read the header from the root body part
                BodyPart rootbp =
                  ((Rfc822Message)msgObj_).getBodyPart();

                messageId_ = HeaderUtil.getHeaderField( rootbp, "MESSAGE-ID", false );
        } catch (IfsException e) {
            if (DEBUG) imap_.log(6,e);
            messageId_ = "";
        }
    }
    return messageId_;
  }

    long getUid()
    {
        return(uid_);
    }

  void setInternalDate(LibrarySession session, String dateStr) {  

    // A null date string is ignored. A string that fails to parse is only logged.
    if (dateStr == null) return;
    if (DEBUG) printDebug("Set internalDate to :" + dateStr);

    Date newDate = null;

    newDate = ImapUtil.parseDate(dateStr);

    if (newDate != null) {
        PublicObjectDefinition pod;
        
        try {
                pod = new PublicObjectDefinition(session);
                pod.setExplicitCreateDate(newDate);

                msgObj_.update(pod);
                // Re-read from the stored object, so internalDate_ holds what the store kept
                // rather than the parsed value.
                internalDate_ = ((Rfc822Message)msgObj_).getReceivedDate();

        } catch (IfsException e) {
        printDebug("Failed to set Message's internalDate to :" + dateStr +
                       ". Error: " + e.toString());
        }
    } else {
      printDebug("Failed to set Message's internalDate to : " + dateStr + ". Parsing failed");    
    }
  }

    Date getInternalDate()
    {
        return(internalDate_);
    }


  void setFlag(String flag) throws IfsException
  { 
    // Matching ignores case but needs the leading backslash. Unknown names raise ERR_BAD_SYNTAX
    // here, while clearFlag ignores them.
    if (flag.equalsIgnoreCase("\\recent"))
      setFlagRecent(true);
    else if (flag.equalsIgnoreCase("\\flagged"))
      setFlagFlagged(true);
    else if (flag.equalsIgnoreCase("\\deleted"))
      setFlagDeleted(true);
    else if (flag.equalsIgnoreCase("\\draft"))
      setFlagDraft(true);
    else if (flag.equalsIgnoreCase("\\seen"))
      setFlagSeen(true);
    else if (flag.equalsIgnoreCase("\\answered"))
      setFlagAnswered(true);
    else throw new IfsException(ERR_BAD_SYNTAX);
  }

  void clearAllFlags()
  {
    setFlagRecent(false);
    setFlagFlagged(false);
    setFlagDeleted(false);
    setFlagDraft(false);
    setFlagSeen(false);
    setFlagAnswered(false);
  }

  void clearFlag(String flag) 
  {
    if (flag.equalsIgnoreCase("\\recent"))
      setFlagRecent(false);
    else if (flag.equalsIgnoreCase("\\flagged"))
      setFlagFlagged(false);
    else if (flag.equalsIgnoreCase("\\deleted"))
      setFlagDeleted(false);
    else if (flag.equalsIgnoreCase("\\draft"))
      setFlagDraft(false);
    else if (flag.equalsIgnoreCase("\\seen"))
      setFlagSeen(false);
    else if (flag.equalsIgnoreCase("\\answered"))
      setFlagAnswered(false);
  }

  void setFlagRecent(boolean flag)
  {
      if (DEBUG) printDebug("SetFlagRecent to " + flag);
      
      // Only do the work if a change is required
      if(recent_ == flag) return;
      // There is no recentChanged_; checkpoint persists Recent only by clearing it when recent_ is
      // false.
      dirty_ = true;
      recent_ = flag;

      return;
  }

  void setFlagFlagged(boolean flag)
  {
      if (DEBUG) printDebug("SetFlagFlagged to " + flag);
      
      // Only do the work if a change is required
      if(flagged_ == flag) return;
      flaggedChanged_ = true;
      dirty_ = true;
      flagged_ = flag;

      return;
  }

  void setFlagDeleted(boolean flag)
  {
      if (DEBUG) printDebug("SetFlagDeleted to " + flag);
      
      // Only do the work if a change is required
      if(delete_ == flag) return;
      
      try {
              // Deleted is written to the store at once. Only when that write fails is the change
              // left for checkpoint to retry.
              if(flag) {
                      if(DEBUG) printDebug("Mark message deleted");
                      msgObj_.delete();
              }                     
              else {
                      if(DEBUG) printDebug("Undelete message");
                      msgObj_.undelete();
              }               
                      delete_ = flag;
      }
      catch(IfsException e) {
              printDebug(e.toString());
              deleteChanged_ = true;
    dirty_ = true;
    delete_ = flag;
      
      // Mark the message as dirty so that
      // it will be checkpointed via checkpoint.

    }
  }

  void setFlagSeen(boolean flag)
  {
      if (DEBUG) printDebug("Set Seen Flag to " + flag);
      
      // Only do the work if a change is required
      if(seen_ == flag) return;

      // As with Deleted, Seen is written at once and left to checkpoint only if the write fails.
      try {
              ((Rfc822Message)msgObj_).setSeen(flag);
              seen_ = flag;
      }
      catch(IfsException e) {
              printDebug(e.toString());               
              seenChanged_ = true;            
              dirty_ = true;          
              seen_ = flag;
      }      
  }

  void setFlagDraft(boolean flag)
  {
      // Only do the work if a change is required
      if(draft_ == flag) return;
    draftChanged_ = true;
      dirty_ = true;
      draft_ = flag;
      
      return;
  }

  void setFlagAnswered(boolean flag)
  {
    if (DEBUG) printDebug("SetFlagAnswered to " + flag);
    
    // Only do the work if a change is required
    if(answered_ == flag) return;
    answeredChanged_ = true;
    dirty_ = true;
    answered_ = flag;
    
    return;
  }

  void setFlagExpunged(boolean flag)
  {
    if (DEBUG) printDebug("SetFlagExpunged to " + flag);
    
    // Only do the work if a change is required
    if(expunged_ == flag) return;
    dirty_ = true;
    expunged_ = true;
    
    return;
  }

  // Accessors
  public long getSize() throws IfsException 
  {
    if (rfc822Size_ == -1) {
      rfc822Size_ = ((Rfc822Message)msgObj_).getRFC822Size();
    }
    return(rfc822Size_);
  }

  public boolean getFlagRecent() { return(recent_); }

  public boolean getFlagFlagged() { return(flagged_); }

  public boolean getFlagDeleted()
  {
      try {
              // Re-read from the store on every call. If the read fails, the cached value is
              // returned.
              delete_ = msgObj_.isDeleted();
      }
      catch(IfsException e) {
              if(DEBUG) printDebug(e.toString());
      }      
      
      if(DEBUG) printDebug("getFlagDeleted:" + delete_);
      return(delete_);
  }

  public boolean getFlagSeen()
  {
          try {
                  seen_ = ((Rfc822Message)msgObj_).isSeen();      
                  
          }
          catch(IfsException e) {
                  if(DEBUG) printDebug(e.toString());
          }  
      
      if(DEBUG) printDebug("getFlagSeen:" + seen_);
      return(seen_);
  }

  public boolean getFlagDraft() { return(draft_); }

  public boolean getFlagAnswered() { return(answered_); }

  /**
   * New means Recent and not yet Seen.
   */
  public boolean getFlagNew() { return(recent_ && !seen_); }

  // Expunge this Message by freeing its library object
  // in its own transaction
  private synchronized void expunge( LibrarySession session ) 
      throws Exception, IOException, SQLException, IfsException 
  {
      Transaction freeTran = null;
      
      // Returns without freeing when there is no mailbox or the mailbox is deleted. A clone never
      // has a mailbox.
      if( iMailbox_ == null ) return;
      
      // don't delete the parent folder if it is already deleted!
      if( iMailbox_.deleted_ == true ) return;
      
      try { // to complete transaction to remove item from a folder.
          // The free runs in its own transaction. If it fails, finally aborts the transaction and
          // the error is rethrown.
          freeTran = session.beginTransaction();
          msgObj_.free();
          session.completeTransaction( freeTran );
          // Cleared so that finally does not abort a transaction that already completed.
          freeTran = null;
      } catch (Exception e) {
          if(DEBUG) imap_.log(6,e);
          throw(e);
      } finally {
          if( freeTran != null ) {
              if( DEBUG ) printDebug( "error removing Message, rolling back" );
              try {
                  session.abortTransaction( freeTran );
              } catch( IfsException e ) {
                  // we caught the only reason why a rollback would fail; ignore
                  // it
              }
          }
      }
      // Cleared only after a successful free, so any later call returns at once.
      iMailbox_ = null;    
  }

  // Obtain a new ImapMessage, with copies of the fields,
  // and with the Recent flag turned ON.
  public synchronized Object clone() throws CloneNotSupportedException 
  {
    ImapMessage result;
    if(DEBUG) printDebug("cloning message ");
    
    // A shallow copy that shares msgObj_ and session_. imap_ and iMailbox_ stay unset, so the
    // clone never frees its object through expunge and DEBUG stays false.
    result = new ImapMessage();
    result.uid_ = uid_;
    result.seen_ = seen_;
    result.recent_ = true;          // turn Recent ON
    result.answered_ = answered_;
    result.flagged_ = flagged_;
    result.delete_ = delete_;
    result.draft_ =	draft_;
    result.newFlag_ = true;         // Initialize local new flag
    result.rfc822Size_ = rfc822Size_;
    result.subject_ = subject_;
    result.messageId_ = messageId_;
    result.refCount_ = 0;           // Clones are not tied to a mailbox to begin with
    result.dirty_ = true;           // Update will be cleared when copied
    result.msgObj_ = msgObj_;
    result.internalDate_ = internalDate_;
    result.session_ = session_;

    return(result);
  }
    
  // Copy the message into the given mailbox, keeping its create date
    public synchronized void copy( ImapMailbox newMailbox, LibrarySession session )
                                throws SQLException, IfsException, ClassNotFoundException,
                                       IOException, Exception 
    {
        String name = "";
        String shortname = "";
        int index;
        Rfc822Message newObj = null;
        boolean Done = false;
        
        if( DEBUG )
            printDebug( "Copying message:" + uid_ );
        
        if( DEBUG ){
            printDebug( "Copy: seen_=" + seen_ );
            printDebug( "Copy: answered_=" + answered_ );
            printDebug( "Copy: recent_=" + recent_ );
            printDebug( "Copy: flagged_=" + flagged_ );
            printDebug( "Copy: expunged_=" + expunged_ );
            printDebug( "Copy: delete_=" + delete_ );
            printDebug( "Copy: notDirty_=" + notDirty_ );
        }
        
        // First sync flags, since they are propagated.
        if( DEBUG )
            printDebug( "synching before link" );
        checkpoint();
        
        PublicObjectDefinition pod;
        
        Date internalDate;
        internalDate = ((Rfc822Message)msgObj_).getReceivedDate();
  
        pod = new PublicObjectDefinition(session);
        pod.setExplicitCreateDate( internalDate );
        
        try {
            newObj = (Rfc822Message)msgObj_.copy( null );
            newObj.update(pod);
            
        } catch( IfsException e ) {
            if( DEBUG ) imap_.log(6,e);
            if( e.containsErrorCode( NON_FILEABLE ) ) {
                // copy with system credentials to work around admin mode
                // restriction
                LibrarySession mainSess = Imap.imapSession_;
                // The shared server session is switched to administration mode and acts as the
                // current user for the copy alone; both are reset after it, and the copy is then
                // handled through the user's own session.
                DirectoryUser serverUser = mainSess.getDirectoryUser();
                mainSess.setAdministrationMode( true );
                mainSess.impersonateUser( session.getDirectoryUser() );
                try {
                PublicObject copyMsg =
                    mainSess.getPublicObject( msgObj_.getId() );
                pod = new PublicObjectDefinition (mainSess);
                pod.setExplicitCreateDate( internalDate );
                newObj = (Rfc822Message)copyMsg.copy( null );
            newObj.update(pod);
                } finally {
                    mainSess.impersonateUser( serverUser );
                    mainSess.setAdministrationMode( false );
                }
                newObj = (Rfc822Message)session.getPublicObject( newObj.getId() );
            } else {
                throw(e);
            }
        }
        // we still must synch the flag states
        if( seen_ ){
            // Only flags that are set are applied to the copy; cleared flags keep the copy's own
            // state.
            newObj.setSeen( seen_ );
        }
        if( answered_ ) {
            newObj.setAnswered( answered_ );
        }
        if( flagged_ ){
            newObj.setFlagged( flagged_ );
        }
        if( delete_ ){
            newObj.delete();
        }
        if( draft_ ) {
            newObj.setDraft( draft_ );
        }
        
        // Keep trying with a new name until successfully created.
        name = newObj.getName();
        // A name without ".eml" leaves shortname empty, so retries use names such as "0.eml".
        if (name != null) {
            index = name.lastIndexOf( ".eml" );
            if( index >= 0 ) {
                shortname = name.substring(0,index);
            }
        }
        
        while( !Done ){
            try {
                newMailbox.mailbox_.addItem( newObj );
                Done = true;
            } catch( IfsException e ) {
                if( e.containsErrorCode( NAME_EXISTS ) ) {
                    // must set a unique name
                    shortname = shortname+sequence_++;
                    // Suffixes accumulate: "a.eml" becomes "a0.eml" on the first clash, then
                    // "a01.eml". sequence_ is never reset for this object.
                    name = shortname + ".eml";
                    newObj.setName( name );
                    continue;
                } else {
                    Done = true;
                    throw(e);
                }
            }
        }
        
        if( DEBUG )
            printDebug( "done copying" );
        return;
    }
    
    /**
     * Per-object counter for the name suffixes used in copy.
     */
    private int sequence_ = 0;
    
    public void dump() 
    {
        
        printDebug( "\tuid = " + uid_ );
        printDebug( "\tFlags = " + (draft_?	"/Draft "	:"") + 
                    (seen_?	 	"/Seen "	:"") + (answered_?	"/Answered "	:"")+
                    (delete_?	"/Deleted "	:"") + (recent_?	"/Recent "	:"")+
                    (flagged_?	"/Flagged "	:"") );
        
        printDebug( "\tinternalDate = " + internalDate_ );
        printDebug( "\trfc822Size = " + rfc822Size_ );
        printDebug( "\tSubject = " + subject_ );
    }
    
    synchronized void decrementRefCount(LibrarySession session)
    throws SQLException, IfsException, ClassNotFoundException, Exception, IOException
    {
        if (DEBUG)
            printDebug( "decrementRefCount" );
        // This runs on every decrement, not only when the count reaches zero. An expunged message
        // is freed at once; otherwise pending flag changes are checkpointed.
        --refCount_;
        if (DEBUG) {
            printDebug("refCount_ ="+refCount_+" expunged_ = "+expunged_);
            printDebug("dirty_ ="+dirty_);
        }
        
        if ( expunged_ ) {  // delete it directly here
            expunge(session);
            // Cleared so that later decrements neither free nor checkpoint again.
            expunged_ = false;
            dirty_ = false;
        } else if ( dirty_  ) {
            checkpoint();
        }
    }

  //flags
  private boolean answered_;
  private boolean answeredChanged_;
  private boolean delete_;
  private boolean deleteChanged_;
  private boolean dirty_;
  private boolean draft_;
  private boolean draftChanged_;
  private boolean flagged_;
  private boolean flaggedChanged_;
  private boolean recent_;
  private boolean seen_;
  private boolean seenChanged_;
  //attr
  private LibrarySession session_;
  Imap imap_;
  static final int ERR_BAD_SYNTAX = 74014;
  static private  int CHUNK_SIZE = 0x1000;       // 4KB chunk size
  static final int NAME_EXISTS = 30010;
  static final int NON_FILEABLE = 30012;


}
