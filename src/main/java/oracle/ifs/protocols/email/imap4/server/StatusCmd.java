package oracle.ifs.protocols.email.imap4.server;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Vector;

import oracle.ifs.beans.LibrarySession;
import oracle.ifs.common.IfsException;
import oracle.ifs.protocols.email.nls.ImapMailboxName;

// StatusCmd
//
// This object implements processing for the IMAP STATUS command.
class StatusCmd extends ImapCommand {

  private String mailboxName;
  private Vector requestVector;
  private Imap imap_;

  void printDebug(String message)
  {
    imap_.log(6, "[StatusCmd] " +
                                                                   message);
  }

  /**
   * Element 3 may be a list of items or a single item. A single item is wrapped in a Vector so
   * doCmd can always enumerate. If element 3 is absent, the Vector stays null and doCmd throws
   * 74012.
   */
  StatusCmd(Vector data) {

    // unpack the mailbox name
    mailboxName = (String)((data.size() > 2) ? data.elementAt(2) : null);

    // unpack the request Vector
    if (data.size() > 3) {
      Object dataElement = data.elementAt(3);
      if (dataElement instanceof Vector)
        requestVector = (Vector)dataElement;
      else {
        requestVector = new Vector();
        requestVector.addElement(dataElement);
      }
    }
    else
      requestVector = null;

  } // StatusCmd()

  /**
   * Returns true only when the full STATUS line was sent. Unlike SELECT, this requires permission
   * 32, and an IfsException from the mailbox lookup is not caught here.
   */
  public boolean doCmd(LibrarySession sess)
    throws ClassNotFoundException, IfsException, IOException, Exception,
    SQLException {

    boolean bResult = false;
    boolean bError = false;

    imap_ = connection.imap_;

    // ensure we have the proper data
    if (mailboxName == null || requestVector == null)
      throw new IfsException(74012);

    // ensure the connection is in a good state
    if ((connection.state_ != ImapConnection.AUTH_STATE) &&
        (connection.state_ != ImapConnection.SELECTED_STATE))
      throw new IfsException(74015);

    // The name is decoded for the lookup and encoded again before it is echoed in the untagged
    // response.
    mailboxName  = ImapMailboxName.utf7Decode(mailboxName);

    // set the select flag true
    ImapMailbox newMailbox = ImapMailbox.get(mailboxName,
                                             connection.userInfo_, true,
                                             sess, connection.imap_);
    // check for invalid mailbox - send status.
    if (newMailbox == null)
      connection.sendAsIs(tag + " NO STATUS completed\r\n");

    // check for no-select - also return status.
    else if (newMailbox.deleted_ || newMailbox.noSelect_)
      connection.sendAsIs(tag + " NO STATUS completed\r\n");

    // check permissions
    else if (!newMailbox.checkPerms(connection.dirUser_, ImapMailbox.STATUS_PERM))
      connection.sendAsIs(tag + " NO Permission denied. STATUS " +
                          "completed\r\n");

    // We have acceptable data so process the request.
    else {

      // encode the mailbox name
      String mbName = ImapMailboxName.utf7Encode(mailboxName);

      // set up our return string
      String result = "* STATUS \"" + mbName + "\"" + " (";

      // set up a seperator
      String seperator = "";

      // enumerate the request vector
      Enumeration e = requestVector.elements();

      // loop thru each object
      while (e.hasMoreElements()) {

        // Items are matched case-insensitively. The separator is empty until the first item is
        // written, so a request for MESSAGES and UNSEEN gives "(MESSAGES 4 UNSEEN 1)" with no
        // leading space.
        String itemString = (String)e.nextElement();

        // append the seperator to our string
        result += seperator;

        if (itemString.equalsIgnoreCase("MESSAGES")) {
          result += "MESSAGES " + newMailbox.messageCount();
          seperator = " ";
        }
        else if (itemString.equalsIgnoreCase("RECENT")) {
          result += "RECENT " + newMailbox.recentCount();
          seperator = " ";
        }
        else if (itemString.equalsIgnoreCase("UIDNEXT")) {
          // UIDNEXT is the only item computed through the session. The other items come from
          // values the mailbox already holds.
          result += "UIDNEXT " + newMailbox.getNextUidValue(sess);
          seperator = " ";
        }
        else if (itemString.equalsIgnoreCase("UIDVALIDITY")) {
          result += "UIDVALIDITY " + newMailbox.uidValidity_;
          seperator = " ";
        }
        else if (itemString.equalsIgnoreCase("UNSEEN")) {
          result += "UNSEEN " + newMailbox.unseenCount();
          seperator = " ";
        }
        else {
          // The partly built result is discarded. The client receives only this NO line and the
          // command returns false.
          connection.sendAsIs(tag + " NO Invalid Status Flag." +
                          " STATUS completed\r\n");
          bError = true;
          break;
        }

      } // while enumeration

      // if we had no error processing the flags then send the response
      // string. Return success.
      if (!bError) {
        // The closing parenthesis is added only after every item was recognised. An empty request
        // list yields "()".
        result += ")\r\n";
        connection.sendAsIs(result);
        bResult = true;
      }

    } // else

    return bResult;

  } // doCmd

}
