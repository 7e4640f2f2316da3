package oracle.ifs.protocols.email.imap4.server;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Vector;

import oracle.ifs.beans.LibrarySession;
import oracle.ifs.common.IfsException;
import oracle.ifs.protocols.email.nls.ImapMailboxName;

import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;

/**
 * Handles the IMAP LSUB command: splits the reference and mailbox pattern into a base and a
 * pattern, matches them against the connection's subscription list and sends one untagged "* LSUB"
 * line per match.
 */
class LsubCmd extends ImapCommand implements ImapConstants
{
  /** The reference name of this LSUB command. */
  private String m_referenceName;

  /**
   * The mailbox to be matched. It may contain wildcard characters %... It may
   * also contain wildcard character *...
   */
  private String m_mailboxName;

  // Debug flag, kept per instance and set from the server's log level.
  private boolean DEBUG= false;

  private Imap m_imap;

  private ImapUser m_connectUser;

  void printDebug(String sDebug)
  {
    m_imap.log(6, "[LsubCmd] " + sDebug);
  }

  /** Creates a new <code>LsubCmd</code> instance. */
  LsubCmd(Vector argVector)
  {
    // Handle missing trailing arguments by setting variable to null.
    m_referenceName = (argVector.size() > 2 ? (String) argVector.elementAt(2)
        : null);
    m_mailboxName = (argVector.size() > 3 ? (String) argVector.elementAt(3)
        : null);
  }

  /**
   * Sends nothing for a null or deleted mailbox. Flags appear in the order Noinferiors, Noselect,
   * Marked, Unmarked, one blank apart; a folder with noInferiors_ and noSelect_ set gives * LSUB
   * (\Noinferiors \Noselect) "/" "a/b". The hierarchy delimiter is always "/".
   */
  private void announceMatch(String sPath, MailboxLight lmbox)
  {
    // Initial value for flag list - open paren
    String flagList = "(";

    // All flags seperated by a blank
    String seperator = "";

    if (lmbox == null || lmbox.deleted_)
    {
      if (DEBUG)
        printDebug("Lsub " + sPath + " does not exist");
      return;
    }

    if (DEBUG) printDebug("Lsub announcing " + sPath);

    if (lmbox.noInferiors_)
    {
      flagList = flagList + "\\Noinferiors";
      seperator = " ";
    }
    if (lmbox.noSelect_)
    {
      flagList = flagList + seperator + "\\Noselect";
      seperator = " ";
    }
    if (lmbox.marked_)
    {
      flagList = flagList + seperator + "\\Marked";
      seperator = " ";
    }
    if (lmbox.unmarked_)
    {
      flagList = flagList + seperator + "\\Unmarked";
    }

    // INBOX should be uppercase
    if (sPath.equalsIgnoreCase("inbox"))
    {
        sPath = "INBOX";
    }
    
    // Encoding comes after the INBOX check so the comparison sees the decoded name.
    sPath = ImapMailboxName.utf7Encode(sPath);

    // Close paren ends the flag list
    connection.sendAsIs("* LSUB " + flagList + ") \"/\" " + "\"" + sPath + "\"" + "\r\n");
  }

  /**
   * announceMatch sends a response to client, for a match on the MailboxLight
   * name passed as parameter
   */
  private void announceMatch(MailboxLight lmbox)
  {
    announceMatch(lmbox.path_, lmbox);
  }

  /*
   * Checks to see if there is a match with passed path;if there is a match
   * prints the matching mailbox name to inputStream
   */
  private void announceMatch(String mboxPath, LibrarySession sess)
      throws ClassNotFoundException, IfsException, IOException, Exception,
      SQLException
  {
    if (DEBUG) printDebug("announceMatch - path=" + mboxPath);
    MailboxLight lmbox = MailboxLight.get(mboxPath, sess, m_imap, m_connectUser);
    if (lmbox != null)
    { // Found a match
      // Format:
      // LSUB <flags> <hierarchy delimiter> <mailbox>
      announceMatch(mboxPath, lmbox);
    }
    else
    { // Not able to find mailbox i.e. the mailbox does not
      // exist, but it may have inferior mailboxes
      if (DEBUG) printDebug("Mailbox " + mboxPath + "does not exist");
      // Update lmbox with a mailbox(inexistent) which has
      // inferior mailboxes
      lmbox = new MailboxLight(sess, m_imap, m_connectUser);
      // A new MailboxLight has deleted_ false, so this placeholder always passes the deleted
      // check.
      lmbox.noSelect_ = true;
      lmbox.path_ = mboxPath;
      announceMatch(mboxPath, lmbox);
    } // else <--- mailbox does not exist
  }

  /*
   * For lsub reference mailboxLightName, where reference is followed by one or
   * more levels of "*", return the names of any subscribed mailbox names
   * matching lsub mailboxPath-mailboxLightName hierarchical path name. Option
   * for * in pattern
   */
  private boolean doLsubAllLevels(Vector subscriptionList, String reference,
      LibrarySession sess)
  {
    if (DEBUG) printDebug("doLsubAllLevels:base=" + reference);
    Enumeration subscriptionListEnum = subscriptionList.elements();
    while (subscriptionListEnum.hasMoreElements())
    {
      String curMailbox = (String) (subscriptionListEnum.nextElement());
      if (DEBUG) printDebug("curMailbox=" + curMailbox);
      try
      {
        if ((reference.length() == 0 || curMailbox.startsWith(reference + "/"))
            && !curMailbox.equalsIgnoreCase(reference))
          announceMatch(curMailbox, sess);
      }
      catch (IfsException e)
      {
        m_imap.log(6, e);
        return false;
      }
      catch (IOException e)
      {
        m_imap.log(6, e);
        return false;
      }
      catch (Exception e)
      {
        m_imap.log(6, e);
        return false;
      }
    }
    return true;
  }

  /*
   * For lsub reference mailboxLightName, where reference is followed by one
   * level of "%", return the names of any subscribed mailboxes, one level down
   * and matching lsub mailboxPath-mailboxLightName hierarchical path name.
   * Option for "%" in pattern
   */
  private boolean doLsubOneLevel(Vector subscriptionList, String reference,
      LibrarySession sess)
  {
    // The search for "/" starts one character past the reference, skipping the separator that
    // follows it. With reference "a", "a/b" is announced, "ab" (not below "a") and "a/b/c" are
    // skipped (a "/" at index 3). With an empty reference the search starts at 1, so "x" is
    // announced and "x/y" is not.
    int noOfChars = reference.length();
    Enumeration subscriptionListEnum = subscriptionList.elements();
    while (subscriptionListEnum.hasMoreElements())
    {
      String curMailbox = (String) (subscriptionListEnum.nextElement());
      try
      {
        if ((reference.length() == 0 || curMailbox.startsWith(reference + "/"))
            && !curMailbox.equalsIgnoreCase(reference))
        {
          // If no "/" seen after mailboxName, we/re ok
          if (curMailbox.indexOf("/", noOfChars + 1) == -1)
            announceMatch(curMailbox, sess);
        }
      }
      catch (IfsException e)
      {
        m_imap.log(6, e);
        return false;
      }
      catch (IOException e)
      { // Log it
        m_imap.log(6, e);
        return false;
      }
      catch (Exception e)
      {
        m_imap.log(6, e);
        return false;
      }
    }
    return true;
  }

  /*
   * For lsub reference mailboxLightName, where reference and mailboxLightname
   * match, return the names of any subscribed mailboxes, if matches
   * mailboxPath-mailboxLightName hierarchical path name. Option for exact
   * mailbox name.
   */
  private boolean doMatchExact(Vector subscriptionList, String mailboxName,
      LibrarySession sess)
  {

    Enumeration subscriptionListEnum = subscriptionList.elements();
    while (subscriptionListEnum.hasMoreElements())
    {
      String curMailbox = (String) (subscriptionListEnum.nextElement());
      try
      {
        // No need to get permissions cos we are going to
        // announce the mailbox for 'LSUB' command anyway
        // inbox is matched case insensitive
        if (curMailbox.equalsIgnoreCase("inbox")
            && curMailbox.equalsIgnoreCase(mailboxName))
        {
          announceMatch(curMailbox, sess);
          break;
        }
        else if (curMailbox.equalsIgnoreCase(mailboxName))
        {
          announceMatch(curMailbox, sess);
          break;
        }
        else
        {
          continue;
        }
      }
      catch (IfsException e)
      {
        m_imap.log(6, e);
        return false;
      }
      catch (IOException e)
      {
        m_imap.log(6, e);
        return false;
      }
      catch (Exception e)
      {
        m_imap.log(6, e);
        return false;
      }
    }
    return true;
  }

  /*
   * ToRegex - converts an IMAP mailbox pattern to a regular expression:
   * * becomes .*, % becomes [^/]*, other characters are copied, escaped unless
   * a letter or digit. The expression is anchored with ^ at the start and $ at
   * the end, left out only after a trailing * in a pattern without "/".
   */

  private String ToRegex(String ImapPattern)
  {
    StringBuffer buf = new StringBuffer();
    int buflength = 0;
    char input[] = new char[512];
    boolean subtree = false;
    input = ImapPattern.toCharArray();
    for (int i = 0; i < ImapPattern.length(); i++)
    {
      if (input[i] == '*')
      {       
        buf.append(".*");
      }
      else if (input[i] == '%')
      {
        buf.append("[^/]*");
      }
      else
      {
      	// The start anchor comes here only when the first character is literal; a leading wildcard
      	// gets one through the insert below.
      	if (i==0){
      		buf.append("^");
      	}else if (input[i]=='/') subtree=true;
      	if (!Character.isLetterOrDigit(input[i])) buf.append('\\');
      	buf.append(input[i]); 
      }
    }

    buflength = buf.length();
    if (input[input.length - 1] != '*' || subtree)
    {
      buf.append("$");
    }
    if (buf.charAt(0)!='^') buf.insert(0, "^");	 
    return buf.toString();
  }

  /**
   * Joins base and pattern with "/" unless base is empty, then matches ignoring case. RE.match
   * succeeds on a match anywhere in the string, so only the anchors added by ToRegex bound it.
   */
  private boolean doFindMatch(Vector subscriptionList, String reference,
      String mailboxName, LibrarySession sess)
  {
    RE regExMatcher;
    String reString;
    String temp;

    temp = (reference.length() > 0) ? reference + "/" + mailboxName
        : mailboxName;
    reString = ToRegex(temp);
    try
    {
      // A pattern the regex library rejects is logged and ends the command with false before any
      // line is sent.
      regExMatcher = new RE(reString);
      regExMatcher.setMatchFlags(RE.MATCH_CASEINDEPENDENT);
    }
    catch (RESyntaxException e)
    {
      m_imap.log(6, e);
      return false;
    }
    Enumeration subscriptionListEnum = subscriptionList.elements();
    while (subscriptionListEnum.hasMoreElements())
    {
      String curMailbox = (String) (subscriptionListEnum.nextElement());
      try
      {
        if (regExMatcher.match(curMailbox))
        { // Found a match
          announceMatch(curMailbox, sess);
        } // if match found
      }
      catch (IfsException e)
      {
        m_imap.log(6, e);
        return false;
      }
      catch (IOException e)
      { // Log it
        m_imap.log(6, e);
        return false;
      }
      catch (Exception e)
      { // Log it
        m_imap.log(6, e);
        return false;
      }
    }
    return true;
  }

  /**
   * This method handles the Lsub command.
   * 
   * @param sess <code>LibrarySession</code> for this <code>Thread</code>
   * @exception IfsException
   * @exception SQLException
   * @exception IOException
   * @exception ClassNotFoundException
   * @return boolean, true on success, false if an error occurred while
   *         matching
   */
  public boolean doCmd(LibrarySession sess) throws IfsException, SQLException,
      IOException, ClassNotFoundException
  {
    boolean returnValue = false;
    // These fields must be set before any helper runs; printDebug and every lookup read them.
    m_imap = connection.imap_;

    if (m_imap.isLogged(6))
      DEBUG  = true;
      
    // get connect user
    m_connectUser = connection.userInfo_;

    if (m_referenceName == null || m_mailboxName == null)
    {
      throw new IfsException(74012);
    }
    // must be in the Authenticated or the Selected state
    if (connection.state_ != ImapConnection.AUTH_STATE
        && connection.state_ != ImapConnection.SELECTED_STATE)
    {
      throw new IfsException(74015);
    }

    // Decoded before splitting, so "/" and wildcards are found in the decoded text; announceMatch
    // encodes each name again on output.
    m_mailboxName = ImapMailboxName.utf7Decode(m_mailboxName);
    m_referenceName =  ImapMailboxName.utf7Decode(m_referenceName);

    // Steps to do the 'LSUB' command are as follows:
    // load subscription list, check for each sub if match

    // Load the subscription list on first use
    if (connection.subscriptionList_ == null)
    {
      connection.loadSubscriptionList();
    }

    // If still subscription list is not loaded
    if (connection.subscriptionList_ == null 
            || connection.subscriptionList_.size() == 0)
    {
      if (DEBUG)  printDebug("LsubCmd ends");
      return true;
    }

    // Remove an empty entry at the beginning of the subscription list
    String tmp = (String)connection.subscriptionList_.firstElement();
    if (tmp == null || tmp.length() == 0) 
        connection.subscriptionList_.removeElementAt(0);

    String base = "";
    String pattern = null;
    String path_to_be_resolve;
    int index;
   
    // A mailbox name starting with "/" replaces the reference. Otherwise the two are joined with
    // no separator added: reference "a/" with "b" gives "a/b", while "a" with "b" gives "ab".
    if (m_mailboxName.length() != 0 && m_mailboxName.charAt(0) == '/')
    {
      // we should not append prefix to the full path
      path_to_be_resolve = m_mailboxName;
      base = "";
    }
    else
      path_to_be_resolve = m_referenceName + m_mailboxName;
      
 
    int index1, index2, wildcard;
    // Take care of wildcards as part of reference
    // (Do not include path )

    index = path_to_be_resolve.lastIndexOf("/");
    if (index < 0)
    {
      // no intermediate
      base = "";
      pattern = path_to_be_resolve;
    }
    else
    { // Got intermediate directories
      // wildcard becomes the position of the first "*" or "%", or -1 when there is none.
      index1 = path_to_be_resolve.indexOf("*");
      index2 = path_to_be_resolve.indexOf("%");
      if (index1 >= 0 && index2 >= 0)
        wildcard = (index1 > index2) ? index2: index1;
      else if (index1 < 0 && index2 < 0)
        wildcard = -1;
      else
        wildcard = (index1 < 0) ? index2: index1;      
      if (wildcard == -1 || wildcard == 0)
      { // no wildcard found
        base = "";
        pattern = path_to_be_resolve;
      }
      else
      { // Got a wild card, check if base exists
        // Base is the text before the last "/" that precedes the first wildcard, without a leading
        // "/", and the pattern is everything after that "/". Example: "a/b/c%" gives base "a/b"
        // and pattern "c%"; "/a/%" gives base "a" and pattern "%".
        String localStr = path_to_be_resolve.substring(0, wildcard);
        index = localStr.lastIndexOf("/");
        if (index < 0)
        {
          base = "";
          pattern = path_to_be_resolve;
        }
        else
        {
          if(localStr.charAt(0) == '/' && index > 0)
            base = localStr.substring(1, index);
          else
            base = localStr.substring(0, index);
          pattern = path_to_be_resolve.substring(index + 1);
        }
      } // wild card found
    } // Got intermediate dir seperator "/"

    // There are four cases:
    // pattern is "*": all levels below base
    if (pattern.equalsIgnoreCase("*")) 
    {
      returnValue = doLsubAllLevels(connection.subscriptionList_, base, sess);
    }
    // pattern is "%": one level below base
    else if (pattern.equalsIgnoreCase("%")) 
    {
      returnValue = doLsubOneLevel(connection.subscriptionList_, base, sess);
    }
    // no wildcard: exact match of the mailbox name
    else if ((pattern.indexOf("*") == -1) && (pattern.indexOf("%") == -1))
    {
      returnValue = doMatchExact(connection.subscriptionList_, pattern, sess);
    }
    // regular case: wildcards inside the pattern
    else
    {
      returnValue = doFindMatch(connection.subscriptionList_, base, pattern, sess);
    }
    // False only when a helper stopped on an error.
    return (returnValue);
  }
}
