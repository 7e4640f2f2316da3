package oracle.ifs.protocols.email.imap4.server;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import oracle.ifs.beans.LibrarySession;
import oracle.ifs.common.IfsException;

// StoreCmd
//
// This object implements processing for the IMAP store commands
// specifically it does the processing for:
//
// STORE
//
class StoreCmd extends ImapCommand implements ImapConstants {

  private boolean DEBUG = false;

  void printDebug(String message)
  {
    imap_.log(6, "[StoreCmd] " +
                                                               message);
  }

  private String msgSetString_;
  private String ItemName_;
  private Vector ItemValue_;
  private Imap imap_;

  static Hashtable dataHash = new Hashtable();

  /**
   * Bit 0 means silent, bit 1 means add and bit 2 means remove. Bit 0x100 marks a known item, so
   * that plain FLAGS differs from NONESUCH. For example, -FLAGS.SILENT is 0x105, which means
   * remove and silent.
   */
  static final int NONESUCH         = 0;
  static final int FLAGS            = 0x100;
  static final int FLAGSSILENT      = 0x101;
  static final int PLUSFLAGS        = 0x102;
  static final int PLUSFLAGSSILENT  = 0x103;
  static final int MINUSFLAGS       = 0x104;
  static final int MINUSFLAGSSILENT = 0x105;

  static {
    // Keys are upper case, and doStore upper-cases the item name before lookup, so matching is
    // case-insensitive.
    dataHash.put("FLAGS", new Integer(FLAGS));
    dataHash.put("FLAGS.SILENT", new Integer(FLAGSSILENT));
    dataHash.put("+FLAGS", new Integer(PLUSFLAGS));
    dataHash.put("+FLAGS.SILENT", new Integer(PLUSFLAGSSILENT));
    dataHash.put("-FLAGS", new Integer(MINUSFLAGS));
    dataHash.put("-FLAGS.SILENT", new Integer(MINUSFLAGSSILENT));
  }

  StoreCmd(Vector data) {

    // unpack the message set
    msgSetString_ = (String)((data.size() > 2) ? data.elementAt(2) : null);

    // unpack the data item name
    ItemName_ = (String)((data.size() > 3) ? data.elementAt(3) : null);

    // unpack flags to set
    ItemValue_ = null;
    // Element 4 may be a list of flags or a single flag string, which is wrapped. Anything else
    // leaves ItemValue_ null, and doCmd throws 74012.
    Object dataObject = data.size() > 4 ? data.elementAt(4) : null;
    if (dataObject instanceof Vector)
      ItemValue_ = (Vector)dataObject;
    else if (dataObject instanceof String) {
      ItemValue_ = new Vector();
      ItemValue_.addElement(dataObject);
    }

  } // StoreCmd()

  /**
   * If neither plus nor minus is set, all existing flags are replaced. Each change is checkpointed
   * as it is made.
   */
  private void setFlags(ImapMessage message, ImapTokenize result,
                        Vector flags, boolean plus, boolean minus,
                        boolean doNotPrint) throws IfsException {
    boolean bChangeRecent= false;

    if (DEBUG) {
      printDebug("Entered setFlags- plus="+plus+"minus= "+minus);
      printDebug("Entered setFlags- silent="+doNotPrint);
    }

    // Handle replace
    if (!plus && !minus) {
      message.clearAllFlags();
      message.checkpoint();
    }

    // Enumerate the list of the selected flags.
    Enumeration e = flags.elements();
    String curFlag;
    while(e.hasMoreElements()) {
      curFlag = (String)e.nextElement();
      // A client may not change \Recent. It is only noted here, so the other flags in the list are
      // still stored before 74014 is thrown after the loop.
      if (!curFlag.equalsIgnoreCase("\\Recent")) {
        if (minus)
          message.clearFlag(curFlag);
        else
          message.setFlag(curFlag);
        message.checkpoint();
      }
      else {
        bChangeRecent= true;
      }
    } // Enumerate the list of the selected flags.

    // Throw an error if the client tries to set the \Recent flag
    if (bChangeRecent) {
      throw new IfsException(ImapMessage.ERR_BAD_SYNTAX);
    }

    // Send the information back to the client.
    if (!doNotPrint) {
      // Builds the "FLAGS (...)" part of the untagged FETCH response. This happens only for
      // non-silent items.
      ImapTokenize flagsList = new ImapTokenize();
      result.addElement(new ImapToken("FLAGS"));
      result.addElement(flagsList);
      // send the flags.
      // remove the recent flag if it matches this connection
      if (message.getFlagRecent() && (message.recentConnection_ == null))
        message.recentConnection_ = connection;

      // \Seen is always supported.
      if (message.getFlagSeen())
        flagsList.addElement(new ImapToken("\\Seen"));

      // send the recent flag
      if (connection.equals(message.recentConnection_)) {
        // \Recent is reported only to the connection that claimed the message, and only once. It
        // is then cleared, so later responses omit it.
        flagsList.addElement(new ImapToken("\\Recent"));
        // remove the connection pointer when the recent flag is removed.
        message.setFlagRecent(false);
        message.checkpoint();
      }

      // send the rest of the flags.
      if (message.getFlagAnswered())
        flagsList.addElement(new ImapToken("\\Answered"));
      if (message.getFlagFlagged())
        flagsList.addElement(new ImapToken("\\Flagged"));
      if (message.getFlagDeleted())
        flagsList.addElement(new ImapToken("\\Deleted"));
      if (message.getFlagDraft())
        flagsList.addElement(new ImapToken("\\Draft"));
    }
  }

  /**
   * Returns null for the .SILENT variants. Otherwise it returns the FLAGS tokens for one message.
   */
  private ImapTokenize doStore(ImapMessage message)
            throws IfsException {

    boolean doNotPrint=true;
    int commandNumber;
    Integer dataItemNumber;

    ImapTokenize result= new ImapTokenize();

    if (DEBUG)
      printDebug("processing flag storing");

    // Grab the item name we will use for this store request.
    dataItemNumber = (Integer)dataHash.get(ItemName_.toUpperCase());
    // An unknown item name maps to NONESUCH, which falls through to the default case and throws
    // 74013.
    commandNumber = (dataItemNumber==null)?NONESUCH:dataItemNumber.intValue();

    if (DEBUG)
      printDebug("commandNumber="+commandNumber);

    switch (commandNumber) {
      // FLAGS
      case FLAGS :
      case FLAGSSILENT :
      case PLUSFLAGS :
      case PLUSFLAGSSILENT :
      case MINUSFLAGS :
      case MINUSFLAGSSILENT :
        // Decodes the bits. For example, +FLAGS (0x102) gives plus true, minus false and silent
        // false.
        setFlags(message, result, ItemValue_,
          (commandNumber&2)!=0, (commandNumber&4)!=0, (commandNumber&1)!=0);
        if (commandNumber!=NONESUCH)
          doNotPrint=((commandNumber&1)!=0);
        if (DEBUG)
          printDebug("silent="+doNotPrint);
        break;

      default :
        // unknown data item name error.
        throw new IfsException(74013);

    }
    if (doNotPrint)
      return null;

    return result;
  }

  /**
   * Requires state 2 and permission 212 on the connection. Without that permission the client gets
   * "NO Read-only" and the method returns false.
   */
  public boolean doCmd(LibrarySession sess) throws IfsException {

    boolean result = false;
    imap_ = connection.imap_;

    // ensure we have the data we need.
    if (msgSetString_ == null || ItemName_ == null || ItemValue_ == null)
      throw new IfsException(74012);

    // ensure the connection is in a proper state
    if (connection.state_ != ImapConnection.SELECTED_STATE)
      throw new IfsException(74015);

    // check The Access Rights of the logged in user on the mailbox.
    if (connection.checkPerms(ImapMailbox.WRITE_PERM)) {

      try {

        // get the messageset
        Vector msgSet = new ImapMessageSet(msgSetString_,
                                           connection.mailbox_, uidFlag,
                                           imap_);
        // An empty set is allowed for UID STORE, where no match is not an error. For sequence
        // numbers it is answered with BAD.
        if (msgSet == null || (msgSet.size() == 0 && !uidFlag))
          connection.sendAsIs(tag + " BAD Invalid message sequence. "+
                              "STORE completed\r\n");
        else {

          // process each message found on the message set
          Enumeration e = msgSet.elements();
          ImapTokenize data;
          while (e.hasMoreElements()) {
            // Each set element pairs a sequence number with its message. Together they produce "*
            // <seq> FETCH (FLAGS (...))".
            Object[] setElement = (Object[])(e.nextElement());
            ImapMessage message = (ImapMessage)(setElement[1]);

            // issue the command.
            data = doStore(message);
            if (data!=null) {
              ImapTokenize resultVector = new ImapTokenize();
              resultVector.addElement(new ImapToken("*"));
              resultVector.addElement(setElement[0]);
              resultVector.addElement(new ImapToken("FETCH"));
              // UID STORE responses also carry the message UID after the flags.
              if (uidFlag) {
                data.addElement(new ImapToken("UID"));
                data.addElement(new Long(message.uid_));
              }

              resultVector.addElement(data);

              // Send the fetch to the client.
              connection.send(resultVector,false);
            }
          } // while enumeration

          // send the status
          connection.doStatus(false, sess);
          result = true;
        }
      }
      catch (NumberFormatException e) {
        // A malformed number in the message set is reported as missing or invalid data.
        throw (new IfsException(74012));
      }
      catch (IfsException e) {
        // A rejected \Recent change is answered with NO and returns false. Any other IfsException
        // propagates to the caller.
        if (e.containsErrorCode(ImapMessage.ERR_BAD_SYNTAX)) {
          connection.sendAsIs(tag +
            " NO Invalid Flag. STORE completed\r\n");
        }
        else {
          throw (e);
        }
      }
      catch (Exception e) {
        imap_.
                                          log(6, e);
        // Any other exception is logged at level 6 and answered with NO; the command returns false.
        connection.sendAsIs(tag + " NO STORE failed\r\n");
      }
    }
    else {
      if (DEBUG)
        printDebug("Read Only connection.");
      connection.sendAsIs(tag + " NO Read-only. STORE completed\r\n");
    }

    return result;
  } // doCmd()

}
