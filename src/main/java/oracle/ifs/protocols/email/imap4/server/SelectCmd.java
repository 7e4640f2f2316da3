package oracle.ifs.protocols.email.imap4.server;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Vector;

import oracle.ifs.beans.LibrarySession;
import oracle.ifs.common.IfsException;
import oracle.ifs.protocols.email.nls.ImapMailboxName;

// SelectCmd
//
// This object implements processing for the IMAP select commands
// specifically it does the processing for:
//
// SELECT.
class SelectCmd extends ImapCommand implements ImapConstants {

  private boolean DEBUG = false;

  void printDebug(String message)
  {
    imap_.log(6, "[SelectCmd] " +
                                                              message);
  }

  private String mailboxName_;
  private Imap imap_;

  /**
   * Element 2 holds the mailbox name. With fewer than three elements the name stays null, and
   * doCmd rejects that with 74012.
   */
  SelectCmd(Vector data) {

    // unpack the mailbox name
    mailboxName_ = (String)((data.size() > 2) ?
                            data.elementAt(2) : null);
  }

  /**
   * Returns true only when a mailbox was actually selected. Every NO response returns false. A
   * missing name throws 74012, and a connection state other than 1 or 2 throws 74015.
   */
  public boolean doCmd(LibrarySession sess)
    throws SQLException, IfsException, IOException,
    Exception, java.lang.ClassNotFoundException {

    boolean result = false;
    // Assigned here, not in the constructor, because the connection is only available when the
    // command runs; printDebug depends on it.
    imap_ = connection.imap_;

    if (mailboxName_ == null)
      throw new IfsException(74012);

    // ensure the connection is in a good state
    if ((connection.state_ != ImapConnection.AUTH_STATE) &&
        (connection.state_ != ImapConnection.SELECTED_STATE))
      throw new IfsException(74015);

    ImapMailbox newMailbox = null;

    // The name is decoded from IMAP modified UTF-7 before the lookup, so mailboxes are looked up
    // by their decoded names.
    mailboxName_  = ImapMailboxName.utf7Decode(mailboxName_);

    // set the select flag true
    try {
      newMailbox = ImapMailbox.get(mailboxName_, connection.userInfo_,
                                   true, sess, imap_);
    }
    catch (IfsException e) {
      // Error 74000 is reported like a no-select mailbox. Any other IfsException is logged and
      // answered with a generic NO.
      if (e.containsErrorCode(74000))
        connection.sendAsIs(tag + " NO no-select Mailbox. SELECT " +
                            "completed\r\n");
      else
      {
        imap_.
                                          log(4, e);
        connection.sendAsIs(tag + " NO SELECT failed\r\n");
      }
      // Every failure path clears the connection's mailbox, so a failed SELECT leaves no mailbox
      // selected.
      connection.setMailbox(null, sess);
      return result;
    }

    // unpack failed
    if (newMailbox == null) {
      if (DEBUG)
        printDebug("Failed to select " + mailboxName_ +
                                  " for " + connection.user_);
      connection.sendAsIs(tag + " NO Invalid mailbox. " +
                          "SELECT completed \r\n");
      connection.setMailbox(null, sess);
    }

    // check for the no-select flag
    else if (newMailbox.noSelect_ || newMailbox.deleted_) {
      // A deleted mailbox is refused the same way as a no-select one.
      connection.sendAsIs(tag + " NO no-select Mailbox. " +
                          "SELECT completed\r\n");
      connection.setMailbox(null, sess);
    }

    // check permissions
    else if (!newMailbox.checkPerms(connection.dirUser_, ImapMailbox.READ_PERM)) {
      // Selecting requires permission 1 on the mailbox for the directory user.
      connection.sendAsIs(tag + " NO Permission denied. SELECT " +
                          "completed\r\n");
      connection.setMailbox(null, sess);
    }

    // Finally we are ready to select the mailbox.
    else {

      // assign the mailbox
      connection.setMailbox(newMailbox, sess);

      // send flags
      connection.sendAsIs("* FLAGS " + newMailbox.flags() + "\r\n");

      // send flag numbers
      connection.doStatus(true, sess);

      // send the UNSEEN [number] number
      connection.sendAsIs("* OK [UNSEEN " + newMailbox.getFirstUnseen() +
                "]\r\n");

      // send the UIDVALIDITY [number] number
      connection.sendAsIs("* OK [UIDVALIDITY " + newMailbox.uidValidity_ +
                "]\r\n");

      // send the permenant flags
      connection.sendAsIs("* OK [PERMANENTFLAGS " + newMailbox.flags() +
                     "]\r\n");

      // set the status string according to the write permissions.
      if (connection.checkPerms(ImapMailbox.WRITE_PERM))
        statusString = "[READ-WRITE] ";
      else
        statusString = "[READ-ONLY] ";

      // return success
      result = true;

    } // else

    // return success or failure
    return result;

  } // doCmd()

}
