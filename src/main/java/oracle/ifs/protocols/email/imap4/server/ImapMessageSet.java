/*
 * Parses an IMAP sequence set such as 2,4:7,* against one mailbox and collects the messages it
 * names. Each message is stored as a two-element Object[]: an Integer holding its 1-based position
 * in the mailbox's mail list, then the ImapMessage itself. With the UID flag set, numbers and
 * ranges are keys of the mailbox's UID-ordered TreeMap; without it they are positions in the mail
 * list. isMember and getMessageSequence then scan the collected pairs by UID, and dump prints each
 * collected message.
 */
package oracle.ifs.protocols.email.imap4.server;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;


/**
 * The set of messages named by an IMAP sequence set (as used by the SEARCH, FETCH and STORE commands).
 * Each element is an Object[] holding the message sequence number and the ImapMessage.
 */

public class ImapMessageSet extends Vector implements ImapConstants{
	/**
	 * Set by both constructors when the Imap log is at level 6, so debug text is built only when
	 * it would be logged.
	 */
	private boolean  DEBUG=false;

	Imap imap_;
	void printDebug(String str){
		this.imap_.log(6,"[ImapMessageSet] "+str);
	}

	public ImapMessageSet(Imap imap){
		imap_=imap;
		if (this.imap_.isLogged(6)) {
			DEBUG=true;
		}
	}

	/**
	 * Delimiters ',' and ':' come back as tokens, so each pass reads a number and the separator
	 * after it; a ':' starts a range. Example: "3:5,9" reads 3 and ':', then 5 as the range end,
	 * then ','; the next pass reads 9, finds no separator and adds a single message.
	 */
	public ImapMessageSet(String setString, ImapMailbox mailbox, boolean uidFlag, Imap imap) throws NumberFormatException
	{
		imap_=imap;
		if (this.imap_.isLogged(6)) {
			DEBUG=true;
		}

		ImapMessage message=null;
		String seperator=null;
		TreeMap mailHash=mailbox.getMailHash();
		Vector  mailList=mailbox.getMailList();

		StringTokenizer st = new StringTokenizer(setString,",:",true);
		while (st.hasMoreTokens()) {
			String number=st.nextToken();
			try {
				seperator=st.nextToken();
			}
			catch (NoSuchElementException e){
				seperator=null;
			}

			if (DEBUG) printDebug("ImapMessageSet number = "+number+" seperator = "+seperator);
			long start;
			// '*' stands for the highest number in use: the last key of the UID map, or the mail
			// list size, which is the last sequence number.
			if (number.equalsIgnoreCase("*")){
				if (uidFlag){
					start=((Long)mailHash.lastKey()).longValue();
				}
				else{
					start=mailList.size();
				}
			}
			else {
				// A bad start number is outside the try below, so its NumberFormatException leaves
				// the constructor; a bad end number is an IllegalArgumentException inside that try
				// and is caught there.
				start=Integer.parseInt(number);
			}

			try {
				if ((seperator != null) && (seperator.compareTo(",") != 0) ) {
					number=st.nextToken();
					long end;
					if (number.equalsIgnoreCase("*")){
						if (uidFlag){
							end=((Long)mailHash.lastKey()).longValue();
						}
						else{
							end=mailList.size();
						}
					}
					else {
						end=Integer.parseInt(number);
					}

					if (DEBUG) printDebug("ImapMessageSet "+start+":"+end);
					// n:m with n above m names the same messages as m:n
					if (start > end) { long low = end; end = start; start = low; }
					if (uidFlag){
						// subMap excludes its upper bound, so end+1 makes the UID range inclusive;
						// UIDs with no message are simply absent from the key set.
						SortedMap submap=mailHash.subMap(new Long(start),new Long(end+1));
						if (DEBUG){
							long temp=((Long)submap.firstKey()).longValue();
							printDebug("ImapUIDMessageSet start="+temp);
							temp=((Long)submap.lastKey()).longValue();
							printDebug("ImapUIDMessageSet end ="+temp);
						}
						Set key=submap.keySet();
						Iterator entry=key.iterator();
						while (entry.hasNext()){
							Long uid=(Long)entry.next();
							message=(ImapMessage)mailHash.get(uid);
							if ( message != null) {
								if (DEBUG) printDebug("Got Message "+uid.longValue());
								Object newElement[] = new Object[2];
								// The sequence number comes from the message's current position in
								// the mail list (indexOf + 1).
								newElement[0] = new Integer(mailList.indexOf(message)+1);
								newElement[1] = message;
								addElement(newElement);
							}
						}
					}
					else {
						// Positions are 1-based; 0 or a number past the list end makes elementAt
						// throw ArrayIndexOutOfBoundsException, caught below, which drops the rest
						// of this range but keeps the messages already added.
						for (long i = start ; i<=end ; i++) {
							message  = (ImapMessage)mailList.elementAt((int)i-1);
							if ( message != null) {
								if (DEBUG) printDebug("Got Message "+i);
								Object newElement[] = new Object[2];
								newElement[0] = new Integer(mailList.indexOf(message)+1);
								newElement[1] = message;
								addElement(newElement);
							}
						}
					}
					// At the end of the string this throws NoSuchElementException, which is caught
					// below; no tokens remain, so the loop ends.
					seperator=st.nextToken();
				}
				else {
					message = getMessage(start, mailbox, uidFlag);
					if ( message != null) {
						Object newElement[] = new Object[2];
						newElement[0] = new Integer(mailList.indexOf(message)+1);
						newElement[1] = message;
						addElement(newElement);
					}
				}
			}
			catch (NoSuchElementException ignore){}
			catch (ArrayIndexOutOfBoundsException ignore){}
			catch (IllegalArgumentException ignore){}
		}
	}

	/**
	 * Linear scan of the collected pairs by UID; false on an empty set.
	 */
	public boolean isMember(long uid){
		boolean bResult=false;
		ImapMessage message=null;
		Enumeration e=elements();
		while (e.hasMoreElements()) {
			Object[] item = (Object[])e.nextElement();
			message = (ImapMessage) item[1];
			if( message.getUid() == uid) {
				bResult=true;
				break;
			}
		}
		return bResult;
	}

	/**
	 * Returns the stored sequence number of the first pair whose message has this UID, or 0 when
	 * none matches.
	 */
	public int getMessageSequence(long uid){
		int Result = 0 ;
		ImapMessage message=null;
		int sequence=0;
		Enumeration e=elements();
		while (e.hasMoreElements()) {
			Object[] item = (Object[])e.nextElement();
			sequence = ((Integer)item[0]).intValue();
			message = (ImapMessage) item[1];
			if( message.getUid() == uid) {
				Result = sequence;
				break;
			}
		}
		return Result;
	}

	/**
	 * Without the UID flag, an out-of-range position throws ArrayIndexOutOfBoundsException from
	 * elementAt; with it, a UID missing from the map gives null.
	 */
	private ImapMessage getMessage(long number, ImapMailbox mailbox, boolean uidFlag) {
		ImapMessage result = null;

		if (!uidFlag) {
			result = (ImapMessage)mailbox.getMailList().elementAt((int)number-1);
		}
		else {
			result =(ImapMessage) mailbox.getMailHash().get(new Long(number));
		}
		return result;
	}

	/**
	 * UID of the last message in the list, or 0 when the list is empty.
	 */
	private long lastUid(Vector mailList) {
		long result;
		if (mailList.isEmpty()) {
			result = 0;
		}
		else {
			ImapMessage lastMessage = (ImapMessage)mailList.lastElement();
			result = lastMessage.getUid() ;
			if (DEBUG) printDebug("last uid = "+result);
		}
		return result;
	}

	public void dump() {
		ImapMessage curMessage = null;
		Enumeration e = elements();
		while (e.hasMoreElements()) {
			curMessage = (ImapMessage)((Object[])e.nextElement())[1];
			curMessage.dump();
		}
	}
}
