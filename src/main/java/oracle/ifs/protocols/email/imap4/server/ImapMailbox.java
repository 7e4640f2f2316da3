/*
 * Serves one IMAP mailbox backed by a repository Folder under the user's mail folder, holding its
 * messages, the names of its child folders, its LIST flags and the connections that have it open.
 * The static get methods resolve a mailbox name to a Folder under a global lock and build the
 * object. The constructor then calls update, which loads the folder's items sorted by CREATEDATE
 * into mailHash_ (keyed by object id) and mailList_ (sequence order). update reuses the
 * ImapMessage already known for an id and hands each non-expunged message to every registered
 * connection. checkpoint writes the cached flags back and either persists each message or, for a
 * deleted mailbox, expunges everything and may free the folder. insertMessage parses a message
 * inside a transaction; the parser calls postOperation, which adds the new object to the folder
 * before update picks it up.
 */
package oracle.ifs.protocols.email.imap4.server;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.TreeMap;
import java.util.Vector;

import oracle.ifs.beans.ContentQuota;
import oracle.ifs.beans.DirectoryUser;
import oracle.ifs.beans.Folder;
import oracle.ifs.beans.LibraryObject;
import oracle.ifs.beans.LibraryObjectDefinition;
import oracle.ifs.beans.LibrarySession;
import oracle.ifs.beans.PrimaryUserProfile;
import oracle.ifs.beans.PublicObject;
import oracle.ifs.beans.parsers.ParserCallback;
import oracle.ifs.common.AccessLevel;
import oracle.ifs.common.IfsException;
import oracle.ifs.common.SortSpecification;
import oracle.ifs.common.Transaction;
import oracle.ifs.protocols.email.beans.Rfc822Message;
import oracle.ifs.protocols.email.parser.RFC822Parser;

class ImapMailbox implements ImapConstants, ParserCallback {

	/**
	 * Turned on in the constructor when imap_ logs at level 6; every printDebug call is guarded by
	 * it.
	 */
	private boolean			DEBUG			= false;

	/**
	 * Maps a Long object id to its ImapMessage; update builds a fresh map each pass, so entries
	 * left in the old map afterwards are messages no longer found in the folder.
	 */
	private TreeMap			mailHash_;

	/**
	 * Messages in IMAP sequence order; getMessage treats sequence number n as element n-1.
	 */
	private ImapMailList	mailList_;
	private String			mailboxParentPath_;
	/**
	 * ImapConnection objects sharing this mailbox; update and notifyExpunge fan out to each of
	 * them.
	 */
	private Vector			connectionList_;
	/**
	 * Names of the child folders seen in the last update; a non-empty list makes hasInferiors true
	 * and keeps checkpoint from freeing the folder.
	 */
	private Vector			mailboxList_;

	/**
	 * 1-based position of the first unseen message from the last update, or 0 when every message
	 * was seen.
	 */
	private int				firstUnseen_;
	private ImapUser		userInfo_;
	/**
	 * Set by postOperation during a parse so insertMessage can read the id of the object just
	 * created.
	 */
	private Rfc822Message	insertedMessage_;

	/**
	 * The folder id as text, or "-1" until the constructor reads it.
	 */
	String uidValidity_;

	Folder	mailbox_;
	String	mailboxPath_;
	boolean	deleted_;
	boolean goneAway_;
	boolean	inbox_;
	boolean	messagesRetrieved_;
	/**
	 * Orders the folder's items by CREATEDATE so sequence numbers follow creation order.
	 */
	SortSpecification	sortSpec_;

	// Flags as returned by the LIST command
	boolean noInferiors_;
	boolean noSelect_;
	boolean	marked_;
	boolean	unmarked_;

	/**
	 * Raised by notifyExpunge together with the same flag on each connection.
	 */
	boolean	expungeDone_;

	Imap		imap_;

	/**
	 * Built lazily by the accessors below and then reused.
	 */
	static protected AccessLevel	readAccess_	= null;
	static protected AccessLevel	deleteAccess_	= null;
	static protected AccessLevel	updateAccess_	= null;

	/**
	 * Read access backs READ_PERM, SEARCH_PERM and STATUS_PERM in checkPerms and getPerms.
	 */
	static AccessLevel readAccess() {
		if (readAccess_ == null) {
			readAccess_ = new AccessLevel(1L);
		}
		return (readAccess_);
	}

	/**
	 * Backs DELETE_PERM in checkPerms and getPerms.
	 */
	static AccessLevel deleteAccess() {
		if (deleteAccess_ == null) {
			deleteAccess_ = new AccessLevel(32784L);
		}
		return (deleteAccess_);
	}

	/**
	 * Backs RENAME_PERM, EXPUNGE_PERM and APPEND_PERM in checkPerms and getPerms.
	 */
	static AccessLevel updateAccess() {
		if (updateAccess_ == null) {
			updateAccess_ = new AccessLevel(49178L);
		}
		return (updateAccess_);
	}

	/**
	 * Permission bits asked for in checkPerms and returned by getPerms.
	 */
	final static public int READ_PERM		= (1 << 0);
	final static public int DELETE_PERM		= (1 << 2);
	final static public int SEARCH_PERM		= (1 << 3);
	final static public int RENAME_PERM		= (1 << 4);
	final static public int STATUS_PERM		= (1 << 5);
	final static public int EXPUNGE_PERM	= (1 << 6);
	final static public int APPEND_PERM		= (1 << 7);
	final static public int WRITE_PERM		= (APPEND_PERM | EXPUNGE_PERM | RENAME_PERM | DELETE_PERM);

	// Mailbox flags

	final static int NOINFERIOR		= 0x10000000;
	/**
	 * UNMARKED is the sign bit of an int, so each test masks and compares with equality, e.g.
	 * (flags & UNMARKED) == UNMARKED, rather than testing for a positive result.
	 */
	final static int NOSELECT		= 0x20000000;
	final static int MARKED			= 0x40000000;
	final static int UNMARKED		= 0x80000000;

	/**
	 * Static, so every get call in the process looks up and builds its mailbox one at a time.
	 */
	private static final Object sLock_ = new Object();

	void printDebug(String msg) {
		imap_.log(6, "[ImapMailbox] " + msg);
	}

	/**
	 * Same as the full form with allowNoSelect false.
	 */
	public static ImapMailbox get(String mailboxTypeName, ImapUser userInfo, boolean fillInMessages, LibrarySession session, Imap imap)
		throws SQLException, IOException, IfsException, Exception, ClassNotFoundException {
		return (ImapMailbox.get(mailboxTypeName, userInfo, fillInMessages, false, session, imap));
	}

	/**
	 * Trace: "/Work/Sub//" loses its trailing slashes and then one leading slash, becoming
	 * "Work/Sub", looked up under the user's mail folder; any case of "INBOX" becomes "inbox" and
	 * sets inbox_. Returns null for a non-folder path or for error 30619; other errors, including
	 * the 74000 update raises for a NOSELECT folder, propagate.
	 */
	public static ImapMailbox get(String mailboxTypeName, ImapUser userInfo, boolean fillInMessages, boolean allowNoSelect, LibrarySession session, Imap imap)
		throws SQLException, IfsException, IOException, Exception, ClassNotFoundException {

		String mailboxName;
		String mailboxPath = null;
		ImapMailbox result = null;
		boolean inbox = false;
		PublicObject po;

		imap.log(6, "Mailbox get of " + mailboxTypeName + " - fillInMessages="
			+ fillInMessages + " - allowNoSelect=" + allowNoSelect);

		Folder mailFolder = userInfo.getMailFolder();

		// Remove all trailing '/'
		while (mailboxTypeName.endsWith("/")) {
			mailboxTypeName = mailboxTypeName.substring(0, mailboxTypeName.length() - 1);
		}

		// A name that is empty or only slashes names no mailbox
		if (mailboxTypeName.length() == 0) return null;

		// Only one leading slash is stripped, so "//a" is looked up as "/a".
		if (mailboxTypeName.charAt(0) == '/') {
			mailboxTypeName = mailboxTypeName.substring(1);
		}

		mailboxName = mailboxTypeName;

		// If the name is inbox, then use the only inbox folder that is under the users mail folder
		if (mailboxName.equalsIgnoreCase("inbox")) {
			mailboxName = "inbox";
			inbox = true;
		}

		imap.log(6, "mailboxName = " + mailboxName);
		synchronized(sLock_) {
			try {
				if (inbox) {
					po = mailFolder.findPublicObjectByPath(mailboxName.toLowerCase());
				} else {
					po = mailFolder.findPublicObjectByPath(mailboxName);
				}

				// check to make sure that po is a Folder
				if (po instanceof Folder) {
					// inbox_ is set only after the constructor returns, so it is still false while
					// the constructor's update runs.
					result = new ImapMailbox((Folder) po, userInfo, mailboxName, fillInMessages, allowNoSelect, session, imap);
					result.inbox_ = inbox;
				} else {
					imap.log(6, "not a mailbox");
					result = null;
				}
			} catch (IfsException e) {
				// Only this error code is logged and turned into a null result; any other
				// IfsException is rethrown.
				if (e.containsErrorCode(30619)) {
					imap.log(6, e);
					result = null;
				} else {
					throw e;
				}
			}
		}

		return (result);
	}

	/**
	 * Same as the full form with fillInMessages true and allowNoSelect false.
	 */
	public static ImapMailbox get(String mailboxTypeName, ImapUser userInfo, LibrarySession session, Imap imap)
		throws SQLException, ClassNotFoundException, IOException, Exception, IfsException {

		return (ImapMailbox.get(mailboxTypeName, userInfo, true, session, imap));
	}

	/**
	 * Resets all state, then reads the uid validity and sets the sort order before update, because
	 * update reads both mailbox_ and sortSpec_.
	 */
	private ImapMailbox(Folder mailbox, ImapUser userInfo, String mailboxPath,
		boolean fillInMessages, boolean allowNoSelect, LibrarySession session, Imap imap)
		throws IfsException, ClassNotFoundException, IOException, Exception, SQLException {
		imap_ = imap;
		if (imap_.isLogged(6)) {
			DEBUG = true;
		}

		if (DEBUG) {
			printDebug("Instantiating ImapMailbox : " + mailboxPath + " - fillInMessages=" + fillInMessages + " - allowNoSelect=" + allowNoSelect);
		}

		// Initialize all flags
		noInferiors_ = false;
		noSelect_ = false;
		deleted_ = false;
		goneAway_ = false;
		marked_ = false;
		unmarked_ = false;

		mailboxList_ = new Vector();
		mailList_	= new ImapMailList(imap_);
		connectionList_ = new Vector();
		mailHash_	= new TreeMap();
		uidValidity_ = "-1";
		inbox_		= false;
		mailbox_ = null;
		messagesRetrieved_ = false;
		userInfo_ = userInfo;

		expungeDone_ = false;

		mailboxPath_ = mailboxPath;

		try {
			if (DEBUG) {
				printDebug("Retrieving mailbox " + mailboxPath_);
			}
			mailbox_ = mailbox;
			// Needs mailbox_ assigned on the line before, since getUidValidity reads
			// mailbox_.getId().
			uidValidity_ = String.valueOf(getUidValidity());

			sortSpec_ = new SortSpecification();

			sortSpec_.addSortQualifier("CREATEDATE", true);

			// An IfsException here, such as 74000 for a NOSELECT folder, is logged and rethrown,
			// so get returns no instance.
			this.update(fillInMessages, allowNoSelect, session);
		} catch (IfsException e) {
			imap_.log(4, Imap.getResourceString(e), e);
			throw e;
		}

		if (DEBUG) {
			printDebug("End of ImapMailbox constructor");
		}
	}

	/**
	 * Same as the full form with allowNoSelect false.
	 */
	public synchronized void update(boolean fillInMessages, LibrarySession session)
		throws IfsException, ClassNotFoundException, IOException, Exception, SQLException {

		this.update(fillInMessages, false, session);
	}

	/**
	 * Rebuilds mailHash_, mailList_ membership, mailboxList_ and firstUnseen_ from the folder's
	 * current items, keeping the existing ImapMessage for every id seen before.
	 */
	public synchronized void update(boolean fillInMessages, boolean allowNoSelect, LibrarySession session)
		throws IfsException, ClassNotFoundException, IOException, Exception, SQLException {

		TreeMap newMailHash = new TreeMap();
		boolean forceStatus = false;

		if (DEBUG) {
			printDebug("Updating mailbox " + mailboxPath_ + " fillinMessage=" + fillInMessages + " allowNoSelect=" + allowNoSelect);
		}

		// first, merge in all the stuff off the disk.
		// Need to do something about NoSelect Mailboxes - need to try a select...;

		// At least 1 of the connections has retrieved the message contents
		// We can't just retrieve the info on this one connection, because then it would be as if
		// we opened 2 instances of ImapMailbox on the same mailbox.
		// We have to retrieve the full message information since the other connections are counting
		// on it

		if (messagesRetrieved_) {
			// Once a pass has filled in messages, later passes must as well, so stale messages
			// keep being removed from the shared list.
			fillInMessages = true;
		}

		// Refreshes the cached LIST flags, which decide the NOSELECT check just below.
		getMailboxFlags();

		if (!noSelect_ || allowNoSelect) {
			if (DEBUG) {
				printDebug("get all items in this mailbox :" + mailbox_.getName());
			}

			// Disable the Filter Deleted objects - so that we can get a complete list of our messages :
			// if a message has been marked as deleted, we want to know the uid
			session.setFilterDeletedObjectsEnabled(false);

			mailbox_.resetItems();

			mailbox_.setSortSpecification(sortSpec_);
			PublicObject[] poList = mailbox_.getItems();

			// Child folder names are collected again on each pass.
			mailboxList_ = new Vector();
			firstUnseen_ = 0;

			int msgNum = 0;
			ImapMessage message;
			Long uid;

			if ((poList != null) && (poList.length > 0)) {
				PublicObject curPO;
				if (DEBUG) {
					printDebug("Enter loop to retrieve all items");
				}

				for (int i = 0; i < poList.length; i++) {
					curPO = poList[i];

					// If we have a directory or a library object (of any other class)
					if (curPO instanceof Folder) {

						if (DEBUG) {
							printDebug("Document is a Directory - add it to mailboxList");
						}

						// Finding a child folder clears noInferiors_.
						noInferiors_ = false;

						String name = curPO.getName();
						mailboxList_.addElement(name);
					} else if (curPO instanceof Rfc822Message) {

						message = null;

						uid = curPO.getId();

						// Removing from the old map is what marks the id as still present;
						// anything left there after the loop was not found.
						if ((message = (ImapMessage) this.mailHash_.remove(uid)) != null) {
							// Got an old message

							if (DEBUG) {
								printDebug("It's an old message - Updating it");
							}

							newMailHash.put(uid, message);
							try {
								// A failure refreshing an old message is ignored and the message
								// is kept.
								message.update(message);
							} catch (IfsException e) {}
						} else {
							// just got a new message
							if (DEBUG) {
								printDebug("Got a new message ");
							}
							// The folder item's id becomes the new message's uid.
							message = new ImapMessage(session, curPO, this, uid.longValue(), imap_);
							if (DEBUG) {
								printDebug("add new message to new mailHash table");
							}
							newMailHash.put(uid, message);
						}

						if (!message.expunged_) {
							if (DEBUG) {
								printDebug("msg not expunged - add it to mailbox's mailList");
							}
							mailList_.addMessage(message);
							Enumeration e = connectionList_.elements();

							while (e.hasMoreElements()) {
								ImapConnection curConn = (ImapConnection) e.nextElement();

								curConn.addMessage(message);
							}
						}

						// Trace with no expunged messages, in order seen, seen, unseen, unseen:
						// msgNum reaches 2, the first unseen sets firstUnseen_ to 3, and the last
						// only increments msgNum; all seen leaves firstUnseen_ at 0.
						if (message == null || message.expunged_ || firstUnseen_ > 0 || message.getFlagSeen()) {
							msgNum++;
						} else {
							firstUnseen_ = msgNum + 1;
						}
					}

					// Force status if we are not fetching messages
					if (!fillInMessages) {
						forceStatus = true;
					}
					if (DEBUG) {
						printDebug("End of loop");
					}

				}

				if (DEBUG) {
					printDebug("Exited Loop");
				}
			}

			// If we have been here already once - we have to remove the old
			// messages that have been deleted
			if (fillInMessages) {
				// need to remove non-existing messages
				if (DEBUG) {
					printDebug("Removing non-existing messages from mailList");
				}
				messagesRetrieved_ = true;

				Enumeration e = mailList_.elements();

				while (e.hasMoreElements()) {
					message = (ImapMessage) e.nextElement();
					if (!message.newFlag_) {
						// A message which has not been added - if it is still in the
						// old mailhash, it was not found in the folder and has been removed
						if (this.mailHash_.containsValue(message)) {
							if (DEBUG) {
								printDebug("removing from mailList message: " + message.uid_);
							}
							mailList_.removeMessage(message, session);
							forceStatus = true;
						}
					}
				}
			}

			// The old map is emptied and replaced, so callers holding it from getMailHash see an
			// empty map.
			this.mailHash_.clear();
			this.mailHash_ = newMailHash;

		} else {
			if (DEBUG) {
				printDebug("NoSelect flag is set");
			}
			// A NOSELECT folder, when not allowed, fails after the flags are read but before its
			// items are loaded.
			throw new IfsException(74000);
		}
	}

	/**
	 * Reads the folder's flags directly each time, unlike the fields that getMailboxFlags caches.
	 */
	protected boolean isNoInferior() throws IfsException {
		boolean result = false;
		int flags = mailbox_.getFlags();

		if ((flags & NOINFERIOR) == NOINFERIOR) {
			result = true;
		}

		return result;
	}

	protected boolean isNoSelect() throws IfsException {
		boolean result = false;
		int flags = mailbox_.getFlags();

		if ((flags & NOSELECT) == NOSELECT) {
			result = true;
		}

		return result;
	}

	protected boolean isMarked() throws IfsException {
		boolean result = false;
		int flags = mailbox_.getFlags();

		if ((flags & MARKED) == MARKED) {
			result = true;
		}

		return result;
	}

	protected boolean isUnmarked() throws IfsException {
		boolean result = false;
		int flags = mailbox_.getFlags();

		if ((flags & UNMARKED) == UNMARKED) {
			result = true;
		}

		return result;
	}

	/**
	 * Copies each set bit into its field; a clear bit leaves the field as it was.
	 */
	protected void getMailboxFlags() throws IfsException {
		int flags = mailbox_.getFlags();

		if ((flags & NOINFERIOR) == NOINFERIOR) {
			noInferiors_ = true;
		}
		if ((flags & NOSELECT) == NOSELECT) {
			noSelect_ = true;
		}
		if ((flags & MARKED) == MARKED) {
			marked_ = true;
		}
		if ((flags & UNMARKED) == UNMARKED) {
			unmarked_ = true;
		}
	}

	/**
	 * Writes only on a change: with current flags 0x20000000, flagType NOSELECT and flag false,
	 * the bits differ and XOR stores 0; with flag true nothing is written.
	 */
	protected void setMailboxFlag(int flagType, boolean flag) throws IfsException {
		int curFlag = mailbox_.getFlags();
		boolean bflag = ((curFlag & flagType) == flagType);

		if (DEBUG) {
			printDebug("flagType=" + flagType + ":curflag=" + bflag + " - setflag=" + flag);
		}

		if (bflag != flag) {
			mailbox_.setFlags(curFlag ^ flagType);
		}
	}

	/**
	 * Reserves one new object id from the session.
	 */
	protected long getNextUidValue(LibrarySession session) throws IfsException {
		Long ids[] = session.getIdsForNewObjects(1);
		return ids[0].longValue();
	}

	/**
	 * The folder's repository id serves as the UID validity value.
	 */
	protected long getUidValidity() throws IfsException {
		return mailbox_.getId().longValue();
	}

	/**
	 * Returns at once after the folder has been freed; otherwise writes the four cached flags
	 * back, then either deletes the mailbox contents or checkpoints each message.
	 */
	public synchronized void checkpoint(LibrarySession session)
		throws IOException, IfsException, SQLException, Exception, ClassNotFoundException {
		Folder mailbox			= null;
		boolean commit = false;

		ImapMessage message;

		if (DEBUG) printDebug("checkpoint");

		if (this.goneAway_) {
			return;
		}

		if (mailbox_ != null) {
			setMailboxFlag(NOINFERIOR, noInferiors_);
			setMailboxFlag(NOSELECT, noSelect_);
			setMailboxFlag(MARKED, marked_);
			setMailboxFlag(UNMARKED, unmarked_);
		}

		// Reached after Delete set noSelect_: every message is marked expunged and checkpointed,
		// the list is destroyed and connections are told of the expunge.
		if (noSelect_ || deleted_) {

			if (DEBUG) {
				printDebug("deleting mailbox " + mailboxPath_);
			}

			Enumeration e = mailList_.elements();

			// expunge all messages of the mailbox
			while (e.hasMoreElements()) {
				message = (ImapMessage) e.nextElement();

				message.expunged_ = true;
				message.checkpoint();
			}

			mailList_.destroy(session);
			this.notifyExpunge();

			// The folder itself is freed only when it has no child folders or carries NOINFERIOR.
			if (noInferiors_ || mailboxList_.size() <= 0) {

				// We can also delete the folder, when it has no inferior mailboxes
				goneAway_ = true;

				try {
					if (DEBUG) {
						printDebug("free mailbox " + mailboxPath_);
					}

					deleted_ = true;
					mailbox_.free();
				} catch (IfsException e1) {
					imap_.log(4, e1);
					throw e1;
				}

			} else {
				// A folder with children stays as a NOSELECT holder for them.
				setMailboxFlag(NOSELECT, true);
			}
		} else {

			if (DEBUG) {
				printDebug("Do checkpoint on every messages on mailList_");
			}

			Enumeration e = mailList_.elements();

			while (e.hasMoreElements()) {
				message = (ImapMessage) e.nextElement();
				message.checkpoint();
			}
		}
	}

	// Returns true if the user has any of the requested permissions on the mailbox
	boolean checkPerms(DirectoryUser user, int requestedPerms) {
		boolean result = false;
		try {
			if ((requestedPerms & READ_PERM) != 0) {
				if (DEBUG) printDebug("Checking read permission");
				result |= mailbox_.checkEffectiveAccess(user, readAccess());
			}

			if ((requestedPerms & DELETE_PERM) != 0) {
				result |= mailbox_.checkEffectiveAccess(user, deleteAccess());
			}

			if ((requestedPerms & SEARCH_PERM) != 0) {
				result |= mailbox_.checkEffectiveAccess(user, readAccess());
			}

			if ((requestedPerms & RENAME_PERM) != 0) {
				result |= mailbox_.checkEffectiveAccess(user, updateAccess());
			}

			if ((requestedPerms & STATUS_PERM) != 0) {
				result |= mailbox_.checkEffectiveAccess(user, readAccess());
			}

			if ((requestedPerms & EXPUNGE_PERM) != 0) {
				result |= mailbox_.checkEffectiveAccess(user, updateAccess());
			}

			if ((requestedPerms & APPEND_PERM) != 0) {
				result |= mailbox_.checkEffectiveAccess(user, updateAccess());
			}

		} catch (IfsException e) {
			imap_.log(6, e);
			return false;
		}

		if (DEBUG) {
			printDebug("checkPerms returns : " + result);
		}

		return result;
	}

	/**
	 * Read access adds 1|8|32 = 41, update access 16|64|128 = 208, delete access 4; full access
	 * gives 253, and any IfsException gives 0.
	 */
	int getPerms(DirectoryUser user) {
		int result = 0;

		try {
			if (mailbox_.checkEffectiveAccess(user, readAccess())) {
				result |= READ_PERM | SEARCH_PERM | STATUS_PERM;
			}

			if (mailbox_.checkEffectiveAccess(user, updateAccess())) {
				result |= RENAME_PERM | EXPUNGE_PERM | APPEND_PERM;
			}

			if (mailbox_.checkEffectiveAccess(user, deleteAccess())) {
				result |= DELETE_PERM;
			}

		} catch (IfsException e) {
			imap_.log(6, e);
			return 0;
		}

		if (DEBUG) {
			printDebug("getPerms returns : " + result);
		}

		return result;
	}

	/**
	 * A registered connection receives every message update loads and the expunge notice.
	 */
	void addConnection(ImapConnection connection) {

		if (DEBUG) {
			printDebug("set Connection ");
		}
		this.connectionList_.addElement(connection);
	}

	/**
	 * Only takes the connection off the list; the session argument is not used.
	 */
	void removeConnection(ImapConnection connection, LibrarySession session)
		throws IfsException, SQLException, ClassNotFoundException, Exception, IOException {

		if (DEBUG) {
			printDebug("remove Connection from connectionList");
		}

		this.connectionList_.removeElement(connection);
	}


	/**
	 * Only marks the mailbox; the next checkpoint does the deleting, and the inbox is never
	 * marked.
	 */
	void Delete() {
		if (DEBUG) {
			printDebug("delete - set noSelect_ to true");
		}

		if (!inbox_) {
			noSelect_ = true;
		}
	}

	/**
	 * Changes only the cached path; the folder is not renamed here.
	 */
	void rename(String newName) {
		if (DEBUG) {
			printDebug("Rename " + mailboxPath_ + " to " + newName);
		}

		mailboxPath_ = newName;
	}

	/**
	 * With uidFlag, scans mailList_ for a matching uid and returns null if none matches; otherwise
	 * number is a 1-based sequence number, so 1 reads element 0.
	 */
	public ImapMessage getMessage(long number, boolean uidFlag) {
		ImapMessage result = null;
		ImapMessage message;

		if (DEBUG) {
			printDebug("getMessage(" + number + ", " + uidFlag + ")");
		}

		if (uidFlag) {
			Enumeration e = mailList_.elements();
			while (e.hasMoreElements()) {
				message = (ImapMessage) e.nextElement();
				if (message.getUid() == number) {
					result = message;
					break;
				}
			}
		} else {
			result = (ImapMessage) mailList_.elementAt((int) number - 1);
		}
		if (result != null && DEBUG) {
			printDebug("got message uid " + result.getUid());
		}

		return result;
	}

	/**
	 * Persists the expunged mark before removing the message from the list and the map;
	 * connections are not notified here, that is notifyExpunge's job.
	 */
	public void expungeMsg(ImapMessage message, LibrarySession session)
		throws IfsException, SQLException, ClassNotFoundException, Exception, IOException {
		if (DEBUG) {
			printDebug("expungeMsg");
		}

		message.expunged_ = true;
		message.checkpoint();
		if (DEBUG) {
			printDebug("remove message from mailList " + message.uid_ + "  from mailList_");
		}
		mailList_.removeMessage(message, session);
		if (DEBUG) {
			printDebug("remove message from mailhash " + message.uid_);
		}
		// The key matches update's keys, which come from the item's getId.
		mailHash_.remove(new Long(message.uid_));
	}

	public void notifyExpunge() {

		if (DEBUG) {
			printDebug("notifyExpunge : set expungeDone_ on");
		}

		expungeDone_ = true;
		ImapConnection curConnection;
		Enumeration e = connectionList_.elements();

		while (e.hasMoreElements()) {
			curConnection = (ImapConnection) e.nextElement();
			curConnection.expungeDone_ = true;
		}
	}

	/**
	 * Fixed set of system flags reported for every mailbox.
	 */
	String flags() {
		return ("(\\Answered \\Flagged \\Deleted \\Seen \\Draft)");
	}

	int getFirstUnseen() {
		if (DEBUG) {
			printDebug("getFirstUnseen: " + firstUnseen_);
		}
		return firstUnseen_;
	}

	Enumeration elements() {
		return mailList_.elements();
	}

	ImapMailList mailListClone() {
		if (DEBUG) {
			printDebug("mailListClone");
		}
		return (ImapMailList) mailList_.clone();
	}

	int messageCount() {
		return mailList_.size();
	}

	/**
	 * Counts messages in mailList_ whose recent flag is set.
	 */
	int recentCount() {
		int result = 0;

		Enumeration e = mailList_.elements();
		while (e.hasMoreElements()) {
			ImapMessage message = (ImapMessage) e.nextElement();
			if (message.getFlagRecent()) {
				result++;
			}
		}
		if (DEBUG) {
			printDebug("recentCount = " + result);
		}
		return result;
	}

	int unseenCount() {
		int result = 0;
		Enumeration e = mailList_.elements();
		while (e.hasMoreElements()) {
			ImapMessage message = (ImapMessage) e.nextElement();
			if (!message.getFlagSeen()) {
				result++;
			}
		}
		if (DEBUG) {
			printDebug("unseenCount = " + result);
		}
		return result;
	}

	/**
	 * Reflects the child folders found by the last update.
	 */
	protected boolean hasInferiors() {
		return mailboxList_.size() > 0;
	}

	/**
	 * Checks quota, parses the message into the repository inside a transaction, reloads the
	 * mailbox and returns the new message looked up by id, or null if parsing failed or the id is
	 * not in mailHash_.
	 */
	ImapMessage insertMessage(String message, InputStreamHolder msgStream, LibrarySession session) throws IfsException {

		ImapMessage result = null;
		Rfc822Message msg = null;
		String newName = "";

		if (DEBUG) {
			if (message != null)
				printDebug("insertMessage : " + message);
			else
				printDebug("insertMessage : got an InputStream");
		}

		Transaction createTran = null;

		// Throw exception when we have exceeded quota

		PrimaryUserProfile userProfile = session.getPrimaryUserProfile();
		ContentQuota quota = userProfile.getContentQuota();
		// Example: with 100 allocated and 100 consumed, error 74019 is thrown before any parsing.
		if (quota != null && quota.isEnabled()) {
			if (quota.getAllocatedStorage() <= quota.getConsumedStorage()) {
				throw new IfsException(74019);
			}
		}

		try {
			RFC822Parser parser	= new RFC822Parser(session);

			createTran = session.beginTransaction();

			if (DEBUG) {
				printDebug("parsing message to dbase ");
			}

			// A stream is counted against its declared size; a string is encoded as ISO8859_1, one
			// byte per character.
			if (msgStream != null) {
				ImapCountFilterIS cfis = new ImapCountFilterIS(msgStream.is(), msgStream.size());
				parser.parse(cfis, this, null);
			} else {
				ByteArrayInputStream bais = new ByteArrayInputStream(message.getBytes("ISO8859_1"));
				parser.parse(bais, this, null);
			}
			session.completeTransaction(createTran);
			if (DEBUG) {
				printDebug("parsing completed");
			}
			// Cleared after commit so the finally block aborts only a transaction that did not
			// complete.
			createTran = null;
		} catch (Exception e) {
			imap_.log(6, e);
			// The message was not stored: no message is returned.
			return null;
		} finally {
			if (createTran != null) {
				if (DEBUG) {
					printDebug("error encountered, rollback");
				}
				try {
					session.abortTransaction(createTran);
				} catch (IfsException dontCare) {
				}
			}
		}

		try {
			// get uid
			Long id = insertedMessage_.getId();
			// Reloading with fillInMessages true puts the new item into mailHash_ under its id.
			this.update(true, session);
			result = (ImapMessage) mailHash_.get(id);
			if (DEBUG && result == null) {
				printDebug("Parsing completed - but not in mailList");
			}
		} catch (IfsException e) {
			imap_.log(6, e);
		} catch (Exception e) {
			imap_.log(6, e);
		}

		return result;
	}

	/**
	 * Calls dump on every message in sequence order.
	 */
	void dump() {
		ImapMessage message;
		int i = 0;

		if (DEBUG) {
			printDebug("Dumping mailbox ");
		}

		Enumeration e = mailList_.elements();
		while (e.hasMoreElements()) {
			message = (ImapMessage) e.nextElement();

			if (DEBUG) {
				printDebug("Dumping msg " + i++);
			}

			message.dump();
		}
	}

	public ImapMailList getMailList() {
		return(mailList_);
	}

	public TreeMap getMailHash() {
		return(mailHash_);
	}

// Parser callback methods

	public LibraryObjectDefinition preOperation(LibraryObject lo, LibraryObjectDefinition def) throws IfsException {
		return def;
	}

	/**
	 * Records the object the parser created and files it in this folder, which is how
	 * insertMessage later finds it.
	 */
	public void postOperation(LibraryObject lo) throws IfsException {
		if (DEBUG) printDebug("parsing: postOperation");

		try {
			insertedMessage_ = (Rfc822Message)lo;
			if (DEBUG) printDebug("postOperation: adding message to mailbox");
			mailbox_.addItem((PublicObject)lo);
		}
		catch (IfsException e) {
			imap_.log(6, e);
			throw e;
		}
	}

	/**
	 * Rethrowing makes the parse fail, so insertMessage aborts its transaction and returns null.
	 */
	public void signalException(IfsException e) throws IfsException {
		throw e;
	}
}
