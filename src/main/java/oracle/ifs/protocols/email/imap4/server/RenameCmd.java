package oracle.ifs.protocols.email.imap4.server;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Vector;

import oracle.ifs.beans.Folder;
import oracle.ifs.beans.FolderPathResolver;
import oracle.ifs.beans.LibrarySession;
import oracle.ifs.beans.PublicObject;
import oracle.ifs.common.IfsException;
import oracle.ifs.protocols.email.nls.ImapMailboxName;
import oracle.ifs.utils.common.PublicObjectUtilities;

/**
 * Handles the IMAP RENAME command. An ordinary mailbox is moved and renamed in one step; INBOX
 * stays in place and its messages are moved into a newly created folder.
 */
class RenameCmd extends ImapCommand implements ImapConstants
{
  /** Indicates if debugging is enabled. */
  private static boolean DEBUG = false;

  /** The original mailbox name prior to renaming. */
  private String originalName_;

  /** The new name for the mailbox. */
  private String finalName_;

  private Imap m_imap;

  
  void printDebug(String sDebug)
  {
    m_imap.log(6, "[RenameCmd] " + sDebug);
  }

  /**
   * Arguments are read from index 2 on; a missing one stays null and doCmd rejects it.
   */
  RenameCmd(Vector argVector)
  {
    // Handle missing trailing arguments by setting variable to null.
    originalName_ = (argVector.size() > 2 ? (String) argVector.elementAt(2)
        : null);
    finalName_ = (argVector.size() > 3 ? (String) argVector.elementAt(3)
        : null);
  }

  /**
   * This method handles the Rename command.
   * 
   * @param sess <code>LibrarySession</code> for this <code>Thread</code>
   * @exception IfsException Oracle errors
   * @exception SQLException database errors
   * @exception IOException thrown if sending a response back to the client
   *              fails for any reason
   */
  public boolean doCmd(LibrarySession sess) throws IfsException, SQLException,
      IOException, Exception, ClassNotFoundException
  {
    boolean returnValue = false, error = false;
    ImapMailbox originalMailbox, renamedMailbox, destinationMailbox;
    Folder mailFolder, DstParentFolder, SrcParentFolder;
    String mailFolderPath;
    int index;
    
    m_imap = connection.imap_;

    if (m_imap.isLogged(6))
      DEBUG  = true;

    if (originalName_ == null || finalName_ == null)
      throw new IfsException(74012);
    // must be in the Authenticated or the Selected state
    if (connection.state_ != ImapConnection.AUTH_STATE
        && connection.state_ != ImapConnection.SELECTED_STATE)
      throw new IfsException(74015);

    // Names are decoded before any lookup or split on "/".
    originalName_ = ImapMailboxName.utf7Decode(originalName_);
    finalName_ = ImapMailboxName.utf7Decode(finalName_);
    try
    { // Identify the mailbox
      originalMailbox = ImapMailbox.get(originalName_, connection.userInfo_,
          true, true, sess, m_imap);
      // Sufficient checks for mailbox existence
      if (originalMailbox == null || originalMailbox.deleted_)
      {
        connection.sendAsIs(tag + " NO RENAME failed. "
            + "Mailbox does not exist\r\n");
        return false;
      }

      // The user needs rename permission on the source mailbox
      if(!originalMailbox.checkPerms(connection.dirUser_,ImapMailbox.RENAME_PERM)){
    	  connection.sendAsIs(tag + " NO RENAME failed. Permission denied\r\n");
    	  return false;
      }
      
      // get mailbox for new name  - to see if the mailbox already exists
      renamedMailbox = ImapMailbox.get(finalName_, connection.userInfo_, false,
          true, sess, m_imap);
      // Any existing mailbox under the new name refuses the rename before anything is changed.
      if (renamedMailbox != null)
      {
        connection.sendAsIs(tag + " NO RENAME failed."
            + " Mailbox already exists\r\n");
        return false;
      }

      DstParentFolder = null;
      SrcParentFolder = null;
      // title is the last segment of the new name and becomes the folder's name: "a/b/c" gives
      // title "c" under parent "a/b", and a name without "/" goes directly under the mail folder.
      index = finalName_.lastIndexOf('/');
      String title = finalName_.substring(index + 1);

      mailFolder = connection.userInfo_.getMailFolder();
      mailFolderPath = connection.userInfo_.getMailFolderPath();

      index = finalName_.lastIndexOf('/');
      String DstParentPath, SrcParentPath;
      if (index < 0)
      {
        DstParentFolder = mailFolder;
        DstParentPath = mailFolderPath;
      }
      else
      {
    	  DstParentPath = finalName_.substring(0, index);
        DstParentFolder = null;
      }
      if (DEBUG) printDebug("DstParentPath="+DstParentPath);

      index = originalMailbox.mailboxPath_.lastIndexOf('/');
      if (index < 0)
      {
    	  SrcParentFolder = mailFolder;
    	  SrcParentPath = mailFolderPath;
      }
      else
      {
    	  SrcParentPath = originalMailbox.mailboxPath_.substring(0, index);
    	  SrcParentFolder = null;
      }
      
      if (DEBUG) printDebug("SrcParentPath="+SrcParentPath);
        
      PublicObject po;
      FolderPathResolver fpr = new FolderPathResolver(sess);
      fpr.setCurrentDirectory(mailFolder);

      // Parent paths are resolved relative to the mail folder, like mailbox names.
      if( DstParentFolder == null)
      {
          po = fpr.findPublicObjectByPath(DstParentPath);
          DstParentFolder = (Folder)po;
      }

      if( SrcParentFolder == null)
      {
          po  = fpr.findPublicObjectByPath(SrcParentPath);
          SrcParentFolder = (Folder)po;
      }

      // INBOX itself is never moved: a folder named title is created under the destination parent
      // and then looked up by the full new name.
      if(originalMailbox.inbox_)
      { // special case
    	  if (DEBUG) printDebug("Creating "+title+" under "+DstParentPath); 
            // Create destination folder
            CreateCmd.createMailbox(title, DstParentFolder, sess);
            
            // Move all messages of originalMailbox into the
            // newly created folder
            if ((destinationMailbox = ImapMailbox.get(finalName_, 
                       connection.userInfo_, true, true, sess, m_imap)) != null) 
            {
                ImapMailList lml;
                lml = originalMailbox.getMailList();
                Enumeration e = lml.elements();
                while (e.hasMoreElements())
                {
                    // Each message is copied, marked expunged and checkpointed before the next
                    // one, so a failure partway leaves the earlier ones moved and the rest in
                    // INBOX.
                    ImapMessage message = (ImapMessage) e.nextElement();
                    message.copy(destinationMailbox, sess);
                    message.expunged_ = true;
                    message.checkpoint();
                }
                // destroy the internal list
                lml.destroy(sess);
                // Clients are told of the expunges and sent status before the inbox state is
                // saved.
                originalMailbox.notifyExpunge();
                connection.doStatus(false, sess);
                originalMailbox.checkpoint(sess);
                returnValue = true;
            }
            else
            {
            	// If the new folder cannot be found, no message is touched, the client gets NO and
            	// the result stays false.
            	if (DEBUG)  printDebug("Could not find "+finalName_);
            	connection.sendAsIs(tag + " NO RENAME failed\r\n");
            }
        }
        else
        {         
        // Normal case
    	  	PublicObjectUtilities pou = new PublicObjectUtilities(sess);
    	  	// The folder is moved and renamed in the store first; then the in-memory mailbox takes
    	  	// the new name and is updated, so later commands on this connection see it.
    	  	pou.movePublicObject(SrcParentFolder, DstParentFolder, originalMailbox.mailbox_, title);
    	  	originalMailbox.rename(finalName_);
    	  	originalMailbox.update(true, true, sess);
    	  	connection.doStatus(false, sess);
    	  	returnValue = true;
        }//if return finalName
      } // try
      catch (IfsException e)
      { 
      	if (DEBUG) m_imap.log(6, e);
      	// Error code 30650 is reported as Permission denied, any other IfsException as a plain NO,
      	// and the result is false in both cases. Other exception types propagate to the caller.
      	if (e.containsErrorCode(30650))
          connection.sendAsIs(tag + " NO RENAME failed. Permission denied\r\n"); 
        else
          connection.sendAsIs(tag + " NO RENAME failed\r\n");  
      }
    
    return returnValue;
  }
}
