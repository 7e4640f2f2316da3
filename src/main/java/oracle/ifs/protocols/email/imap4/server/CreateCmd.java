/*
 * Handles the IMAP CREATE command by creating a folder under the user's mail folder. doCmd decodes
 * the UTF-7 name, drops one trailing '/', and asks ImapMailbox.get whether the mailbox exists. A
 * missing mailbox is created under its parent, whose path is resolved first, and missing parent
 * levels are built by the recursive createMailboxTree. An existing mailbox that is marked
 * unselectable or deleted is revived by clearing those marks. IfsExceptions raised inside doCmd's
 * outer try are turned into tagged NO replies.
 */
package oracle.ifs.protocols.email.imap4.server;

import java.util.Vector;

import oracle.ifs.beans.Folder;
import oracle.ifs.beans.FolderDefinition;
import oracle.ifs.beans.FolderPathResolver;
import oracle.ifs.beans.LibrarySession;
import oracle.ifs.beans.PublicObject;
import oracle.ifs.common.IfsException;
import oracle.ifs.protocols.email.nls.ImapMailboxName;

class CreateCmd extends ImapCommand implements ImapConstants
{
    /**
     * Enabled in doCmd when log level 6 is on. createMailboxTree relies on doCmd having set both
     * this flag and imap_ first.
     */
    private boolean DEBUG = false;
    private String mailboxName_;

    private Imap imap_;


    void printDebug(String s) 
    {
	imap_.log(6, "[CreateCmd] "+s);
    }

    /*
     * Command Syntax = create <mailbox_path>
     * the mailbox_path is null if it is missing
     */
    CreateCmd(Vector words) {
	// A missing name leaves mailboxName_ null, which doCmd answers with error 74012.
	mailboxName_ = words.size() > 2 ? (String) words.elementAt(2) : null;
    }

    public boolean doCmd(LibrarySession librarySession) 
	throws java.sql.SQLException, java.lang.ClassNotFoundException,java.io.IOException, Exception, IfsException
    {
	boolean success = false;
	imap_ = connection.imap_;

	if (imap_.isLogged(6)==true)
	    DEBUG = true;

	/******************************
	 **   Error Handling
	 *******************************/
	// mailbox_path missing
	if (mailboxName_ == null) 
	    throw new IfsException(74012);

	// Authenticated?
	if (connection.state_ != ImapConnection.AUTH_STATE &&
	    connection.state_ != ImapConnection.SELECTED_STATE)
	    throw new IfsException(74015);
	    

	/******************************
	 **   Do Command
	 *******************************/
	
	try {
	    mailboxName_ = ImapMailboxName.utf7Decode(mailboxName_);

	    // a trailing hierarchy delimiter is ignored
	    if (mailboxName_.endsWith("/"))
		    mailboxName_ = mailboxName_.substring(0,mailboxName_.length()-1);

	    // A null result means the mailbox must be created. Otherwise the flags of the found
	    // mailbox decide between reviving it and refusing the command.
	    ImapMailbox mailbox = ImapMailbox.get(mailboxName_, connection.userInfo_,true,true,librarySession, imap_);
	    
	    if (mailbox == null) {
		// The name is split at the last '/'. For "a/b/c", sep is 3, the new mailbox is "c" and its
		// parent path is "a/b".
		int sep = mailboxName_.lastIndexOf('/');
		String mboxName = mailboxName_.substring(sep + 1);

		Folder parent = null;
		Folder curFolder = connection.userInfo_.getMailFolder();
		String parentPath = null;
		
		String mailFolderPath = connection.userInfo_.getMailFolderPath();

		// With no '/', the new mailbox goes straight into the mail folder, and parentPath only
		// feeds the debug line.
		if (sep < 0) { 
			parent = curFolder;
			parentPath = mailFolderPath;
		}
		else { 
			parentPath = mailboxName_.substring(0, sep);
		}

		if ( DEBUG != false )
		  printDebug("parentPath="+parentPath);

		////////////////////////////
		// Resolve the parent Path
		try {
                    // The parent path is resolved relative to the user's mail folder.
                    if ( parent == null ) {
		    	FolderPathResolver folderResolver;
		    	folderResolver = new FolderPathResolver(librarySession);
		    	folderResolver.setCurrentDirectory(curFolder);

		    	PublicObject po = folderResolver.findPublicObjectByPath(parentPath);
		    	if(po != null)   
			  parent = (Folder) po;
	  	    }
		} catch (oracle.ifs.common.IfsException e2) {
		    // Error 10201 means a level of the parent path is missing, so the whole path is built
		    // from the mail folder down. Any other lookup error ends the command with NO and
		    // false.
		    if ( e2.containsErrorCode(10201) ) {
		       if ( DEBUG != false )
			 printDebug(parentPath + " does not exist - NEED to create it ");

		       parent = createMailboxTree(curFolder, parentPath, librarySession);
		    } else {
		       imap_.log(4, e2);
		       connection.sendAsIs( tag + " NO CREATE failed\r\n");
		       return false;
		    }
		}

		////////////////////////
		// Create the mailbox
		if ( DEBUG != false )
		  printDebug("Creating "+mboxName+" under "+parentPath);
		
		// An IfsException from here, for example one carrying 32609, is caught by the outer
		// handler and reported as a NO reply.
		createMailbox(mboxName, parent,librarySession);
		success = true;

                if (!success) 
                        connection.sendAsIs( tag + " NO CREATE failed\r\n");
                else {
                        // Refresh the current mailbox
                        if (connection.mailbox_ != null)
                                connection.mailbox_.update(true, librarySession);
                }
	    }
	    else if (mailbox.noSelect_ == true || mailbox.deleted_ == true) {
		// Clearing both marks and checkpointing revives the existing mailbox in place instead of
		// creating a new folder.
		mailbox.noSelect_ = false;
		mailbox.deleted_ = false;
		mailbox.checkpoint(librarySession);

		// Refresh the current mailbox
		if (connection.mailbox_ != null)
			connection.mailbox_.update(true, librarySession);

		success = true;
	    }
	    else {
		connection.sendAsIs( tag + " NO CREATE failed. Mailbox already exists\r\n");
	    }
	} catch(oracle.ifs.common.IfsException ee) {
	    if (ee.containsErrorCode(32609)) {
		connection.sendAsIs( tag + " NO CREATE failed. Mailbox pathname contains illegal characters\r\n");
	    }
	    else {
	    	imap_.log(4, ee);
	    	connection.sendAsIs( tag + " NO CREATE failed.\r\n");
	    }
	    success = false;
	}
	
	return success;
    }



    /**
     **  the ParPath contains a tree structure, Parse it so
     **  we can create them
     **/
    Folder createMailboxTree(Folder parent, String parPath, LibrarySession librarySession)
      throws IfsException
    {
      // Each call takes the first segment of parPath, finds or creates that folder under parent,
      // and recurses on the rest. For "x/y" the calls see "x/y", then "y", then null, and the last
      // call returns folder y.
      String mailboxName="";
      String parPath2="";
      Folder curFolder = null;

      if ( DEBUG != false )
	printDebug("folderPath="+parPath);

      // A null or empty path is the base case. parPath2 becomes null once no delimiter remains, so
      // the recursion stops after the last segment.
      if (parPath == null || parPath.length() == 0)
	return parent;

      try {
	FolderPathResolver folderResolver;
	folderResolver = new FolderPathResolver(librarySession);
	folderResolver.setCurrentDirectory(parent);

	String folderPathDelimiter = librarySession.getFolderPathDelimiter();
   
	// One leading '/' is stripped so that the first segment is not empty.
	if (parPath.charAt(0) == '/') {
	  parPath = parPath.substring(1);
	}

	if ( DEBUG != false )
	    printDebug("folderName1="+mailboxName);

	// Segments are split at the session's folder path delimiter, not at a fixed '/'.
	int sep = parPath.indexOf(folderPathDelimiter);

	if (sep < 0)
	  { mailboxName = parPath; parPath2 = null; }
	else
	  { mailboxName = parPath.substring(0, sep); parPath2 = parPath.substring(sep+1); }

	if ( DEBUG != false )
	  printDebug("folderName2="+mailboxName);

	
	PublicObject po = folderResolver.findPublicObjectByPath(mailboxName);
	if ( DEBUG != false )
	  printDebug("Folder "+mailboxName+" aready exist");

	// A missing segment surfaces as an IfsException with code 10201, which the handler below deals
	// with.
	curFolder = (Folder) po;

      }
      catch(oracle.ifs.common.IfsException e) {
	 if ( DEBUG != false ) 
	   imap_.log(6, e);	  

	 // document does not exist - create it; any other error fails the CREATE
	 if ( e.containsErrorCode(10201) ) {
	   if ( DEBUG != false )
	     printDebug(mailboxName + " does not exist - creating...");
	   
	   try {
	     curFolder = createMailbox(mailboxName, parent, librarySession);
	     int flag = curFolder.getFlags();
	     // XOR flips the NOSELECT bit, so a newly created intermediate folder whose flags lacked
	     // that bit becomes unselectable.
	     curFolder.setFlags(flag^ImapMailbox.NOSELECT); 
	   }
	   catch(oracle.ifs.common.IfsException ee) {
	     imap_.log(4, ee);	  
	     // On failure the CREATE fails; nothing is made below a missing parent.
	     throw ee;
	   }
	 }
	 else
	   throw e;
      }

      // The next level is looked up or created under the folder just found or made.
      return createMailboxTree(curFolder, parPath2, librarySession);

    }
    
    /*
     *  creates a new Mailbox in parent folder
     */
    static Folder createMailbox(String name, Folder parent, LibrarySession librarySession) 
	throws IfsException {
	// Builds a folder definition with the given name, filed in parent, and returns the created
	// folder. Failures propagate as IfsException.
	FolderDefinition mbxDef = new FolderDefinition();
	mbxDef.setName(name);
	mbxDef.setAddToFolderOption(parent);

	return (Folder)librarySession.createPublicObject(mbxDef);
    }
}
