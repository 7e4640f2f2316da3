package oracle.ifs.protocols.email.imap4.server;

import oracle.ifs.beans.Folder;
import oracle.ifs.beans.FolderPathResolver;
import oracle.ifs.beans.LibrarySession;
import oracle.ifs.beans.PublicObject;
import oracle.ifs.common.IfsException;

/**
 * Snapshot of one folder's LSUB attributes: its path below the user's mail folder and its flags.
 * Values are read once when built and not refreshed.
 */
class MailboxLight implements ImapConstants
{
  /** Indicates if debugging is enabled. */
  private boolean DEBUG = false;

  /** The <code>noinferiors_</code> flag for this folder. */
  boolean noInferiors_ = false;

  /** The <code>noselect_</code> flag for this folder. */
  boolean noSelect_ = false;

  /** The <code>marked_</code> flag for this folder. */
  boolean marked_ = false;

  /** The <code>unmarked_</code> flag for this folder. */
  boolean unmarked_ = false;

  /** The <code>deleted_</code> flag for this folder. */
  boolean deleted_ = false;

  /** The <code>readPerm_</code> flag for this folder. */
  boolean readPerm_ = true;

  /** The log path associated with this folder */
  String path_ = "";

  /** The <code>Folder</code> to represent this mailbox. */
  PublicObject po_ = null;

  /** Describes a user of the IMAP mail protocol. */
  ImapUser userInfo_;

  Imap imap_;

  /** A lock object for synchronizing this object. */
  private final static Object sLock_ = new Object();

  /**
   * Constructs a <code>MailboxLight</code> object.
   * 
   * @param session the <code>LibrarySession</code> to use to build this
   *          <code>MailboxLight</code>.
   */
  public MailboxLight(LibrarySession session, Imap imap, ImapUser user)
  {
    super();

    userInfo_ = user;
    imap_ = imap;
    if (imap_.isLogged(6)) 
        DEBUG  = true;
  }

  /**
   * Builds a <code>MailboxLight</code> for the given folder. Returns null if
   * the folder is the user's mail folder itself or its attributes cannot be
   * read.
   */
  public static MailboxLight get(Folder mbox, LibrarySession sess, Imap imap, ImapUser user)
  {
    MailboxLight result = null;
    String tempPath = "";
    String mailPath = "";
    int index = 0;
    imap.log(6, "[MailboxLight]get Mailbox");
    synchronized (sLock_)
    {
      result = new MailboxLight(sess, imap, user);
      result.po_ = mbox;

      try
      {
        tempPath = mbox.getAnyFolderPath();
        mailPath = result.userInfo_.getMailFolderPath();
        // The mail folder itself has no mailbox name, so it yields null.
        if( tempPath.endsWith(mailPath) )
        {
            return null;
        }
        index = tempPath.indexOf(mailPath);
        // path_ is the text after the mail folder path and the separator that follows it;
        // "/x/mail/a/b" with mail folder "/x/mail" gives "a/b".
        result.path_ = tempPath.substring(index + mailPath.length() + 1);
        
        imap.log(6, "[MailboxLigh]path_ = "+result.path_);

        int flags = mbox.getFlags();
        // These two masks of the folder flags set noSelect_ and noInferiors_; marked_ and
        // unmarked_ are always false here.
        result.noSelect_ = ((flags & ImapMailbox.NOSELECT) == ImapMailbox.NOSELECT);
        result.noInferiors_ = ((flags & ImapMailbox.NOINFERIOR) == ImapMailbox.NOINFERIOR);

        result.marked_ = false;
        result.unmarked_ = false;
        result.deleted_ = mbox.isDeleted();
      }
      catch (IfsException e)
      { // errors are logged, not rethrown
        imap.log(6, e);
        return null;
      }
    }

    return result;
  }

  /**
   * Builds a <code>MailboxLight</code> for the folder at the given path below
   * the user's mail folder. Returns null if no folder is found there or its
   * attributes cannot be read.
   */
  public static MailboxLight get(String path, LibrarySession sess, Imap imap, ImapUser user)
  {
    MailboxLight result = null;
    PublicObject po = null;
    synchronized (sLock_)
    {
      result = new MailboxLight(sess, imap, user);
      Folder mailFolder = result.userInfo_.getMailFolder();
      result.userInfo_.getMailFolderPath();
      String path_to_be_resolve = path;

      // use lower case for inbox - case insensitive for folder finder
      if (path.equalsIgnoreCase("inbox"))
      {
        // "inbox" in any case is resolved in lower case, and path_ then holds the lower-case form.
        path_to_be_resolve = path.toLowerCase();
      }
      // If empty path, return mail folder
      else if (path.length() == 0)
      {
        path_to_be_resolve = "";
        // An empty path stands for the mail folder itself and skips the resolver.
        po = mailFolder;
      }

      if (imap.isLogged(6))
      {
          imap.log(6, "input path = " + path);
          imap.log(6, "path to be resolved = " + path_to_be_resolve);
      }
        

      try
      {
        if (po == null)
        {
          FolderPathResolver fpr = new FolderPathResolver(sess);
          fpr.setCurrentDirectory(mailFolder);
          po = fpr.findPublicObjectByPath(path_to_be_resolve);
        }
        // A path that resolves to nothing or to a non-folder yields null.
        if (po instanceof Folder)
        {
          result.po_ = po;
          Folder mbox = (Folder) po;
          result.path_ = path_to_be_resolve;
          imap.log(6, "[MailboxLight]path_ = "+result.path_);
          int flags = mbox.getFlags();
          result.noSelect_ = ((flags & ImapMailbox.NOSELECT) == ImapMailbox.NOSELECT);
          result.noInferiors_ = ((flags & ImapMailbox.NOINFERIOR) == ImapMailbox.NOINFERIOR);
          result.marked_ = false;
          result.unmarked_ = false;
          result.deleted_ = mbox.isDeleted();
        }
        else
        {
          result = null;
        }
      }
      catch (IfsException e)
      { // errors are logged, not rethrown
        imap.log(6, e);
        return null;
      }
    }

    return result;
  }
}
