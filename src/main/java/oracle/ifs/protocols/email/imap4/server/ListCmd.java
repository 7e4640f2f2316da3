/*
 * Answers an IMAP LIST request by splitting the reference and mailbox arguments into a fixed base
 * folder and a wildcard pattern, then sending one untagged "* LIST" line per readable, non-deleted
 * matching folder. doCmd does the parsing and picks a path: a name with no wildcard is looked up
 * directly, a bare "*" or "%" lists the base folder's subfolders, and any other pattern is turned
 * by ToRegex into a case-insensitive regular expression that is tested against each folder path a
 * folder search returns. Every announcement goes through announceMatch, which builds the attribute
 * flags and UTF-7 encodes the path. doCmd must run first, since it fills imap_ and connectUser_,
 * which the helpers read.
 */
package oracle.ifs.protocols.email.imap4.server;

import java.sql.SQLException;
import java.util.Vector;

import oracle.ifs.beans.Folder;
import oracle.ifs.beans.LibraryObject;
import oracle.ifs.beans.LibrarySession;
import oracle.ifs.beans.PublicObject;
import oracle.ifs.beans.Search;
import oracle.ifs.beans.SearchResultObject;
import oracle.ifs.common.IfsException;
import oracle.ifs.protocols.email.nls.ImapMailboxName;
import oracle.ifs.search.AttributeSearchSpecification;
import oracle.ifs.search.FolderRestrictQualification;
import oracle.ifs.search.SearchClassSpecification;

import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;

class ListCmd extends ImapCommand implements ImapConstants
{
	/**
	 * Set to true in doCmd when the IMAP server logs at level 6.
	 */
	private boolean DEBUG = false;
	private String mailboxName;
	private String referenceName;
	/**
	 * Both stay null until doCmd copies them from the connection.
	 */
	private Imap imap_;
	private ImapUser connectUser_;
	void printDebug(String s)
	{ imap_.log(6, "[ListCmd] " + s); }

	/**
	 * Takes the reference name from token 2 and the mailbox name from token 3, leaving either null
	 * when the request is too short; doCmd rejects a null in either.
	 */
	ListCmd(Vector vtk) 
	{
		referenceName = (vtk.size() > 2) ? (String)vtk.elementAt(2) : null;
		mailboxName = (vtk.size() > 3) ? (String)vtk.elementAt(3) : null;
	}

	/**
	 * Sends nothing for a missing or deleted mailbox, and also nothing when the user lacks read
	 * permission. Flags appear in a fixed order (\Noinferiors, \Noselect, \Marked, \Unmarked), and
	 * prefix adds a space only after the first one, so noSelect plus marked gives "(\Noselect
	 * \Marked)". The hierarchy delimiter is always "/".
	 */
	private void announceMatch(String _path, MailboxLight mBox)
	{
		String sep = "(";
		String prefix = "";
		if (mBox == null || mBox.deleted_ == true)
		{
			if (DEBUG) printDebug("List " + _path + " does not exist");
			return;
		}
		else if (mBox.readPerm_ == true)
		{	
			if (DEBUG) printDebug("List announcing " + _path);
			if (mBox.noInferiors_ == true)
			{
				sep += "\\Noinferiors";
				prefix = " ";
			}
			if (mBox.noSelect_ == true)
			{
				sep += prefix + "\\Noselect";
				prefix = " ";
			}
			if (mBox.marked_ == true)
			{
				sep += prefix + "\\Marked";
				prefix = " ";
			}
			if (mBox.unmarked_ == true)
				sep += prefix + "\\Unmarked";
			// The inbox is always reported in upper case, whatever case the folder path has.
			if (_path.equalsIgnoreCase("inbox"))
				_path = "INBOX";
			// Encoding comes after the INBOX check, so that comparison sees the decoded name.
			_path = ImapMailboxName.utf7Encode(_path);
			connection.sendAsIs("* LIST " + sep + ") \"/\" \"" + _path + "\"" + "\r\n");
		}
	}
	
	private void announceMatch(MailboxLight mBox)
	{
		announceMatch(mBox.path_, mBox);
	}

	/**
	 * Resolves the path to a MailboxLight first, so a path that does not resolve is skipped
	 * silently by the two-argument overload.
	 */
	private void announceMatch(String _path, LibrarySession session)
	  throws ClassNotFoundException, SQLException, java.io.IOException, 
		Exception, IfsException
	{
		MailboxLight mBox0 = MailboxLight.get(_path, session, imap_, connectUser_);
		announceMatch(_path, mBox0);
	}

    /**
     * Searches FOLDER objects starting at mBox's folder and announces only those whose path
     * matches matcher; a null mBox, or a folder without subfolders, produces no output.
     */
    private void doFindMatch(MailboxLight mBox, RE matcher, LibrarySession session) 
	  throws  SQLException, ClassNotFoundException,
		java.io.IOException, Exception, IfsException
    {
		if ( mBox == null) 
			return;
		if ( ((Folder)mBox.po_).hasSubfolders() )
		{
			if (DEBUG) printDebug("DoFindMatch: has subfolders");
			FolderRestrictQualification qFrq = new FolderRestrictQualification();
			qFrq.setStartFolder((Folder)mBox.po_);
			qFrq.setMaxLevels(0);
			qFrq.setSearchClassname("FOLDER");
			AttributeSearchSpecification searchSpec =
				new AttributeSearchSpecification();
			String classes[] = { "FOLDER" };
			SearchClassSpecification scp =
				new SearchClassSpecification( classes);
			searchSpec.setSearchClassSpecification(scp);
			searchSpec.setSearchQualification(qFrq);
			Search searchResult =
				  new Search(session, searchSpec);
			processSearchResult(searchResult, matcher, session);
		}
    }

	/**
	 * Turns an IMAP LIST pattern into an anchored regular expression. For "a/%", 'a' at index 0
	 * gives "^a", '/' sets bFullPath and is escaped to "\/", '%' gives "[^/]*", and because the
	 * last char is not '*' a "$" is added, giving "^a\/[^/]*$". For "*" alone the loop gives ".*",
	 * no "$" is added, and the final step prefixes "^", giving "^.*".
	 */
	private String ToRegex(String mailboxPattern)
	{
		StringBuffer rePattern = new StringBuffer();
		int rePatternSize = 0;
		char oneChar[] = new char[512];
		boolean bFullPath = false;
		// Iterate through mailboxPattern and convert IMAP wildcards to
		// org.apache.regexp syntax.
		oneChar = mailboxPattern.toCharArray();
		for (int i = 0; i < mailboxPattern.length(); i++) {
			if (oneChar[i] == '*')
			{
				// '*' matches any characters, including the hierarchy separator.
				rePattern.append(".*");
				continue;
			}
			if (oneChar[i] == '%')
			{
				// '%' matches any characters except the hierarchy separator '/'.
				rePattern.append("[^/]*");
				continue;
			}
			// Mark the beginning of string.
			if (i == 0)
			{
				rePattern.append("^");
			}
			// A '/' after the first character makes the pattern a full path.
			else if (oneChar[i] == '/') {
				// A leading '/' is handled by the i == 0 branch instead, so "/a%" does not count
				// as a full path and yields "^\/a[^/]*$".
				bFullPath = true;
			}
			// Normal character in mailboxPattern, escaped unless a letter or digit so it matches
			// itself only.
			if (!Character.isLetterOrDigit(oneChar[i]))
				rePattern.append('\\');
			rePattern.append(oneChar[i]);
        }

		// Mark the end of string unless the pattern ends with '*'
		// and is not a full path.
		rePatternSize =  rePattern.length();
        // A trailing '*' leaves the end open, as ".*" reaches it anyway; a trailing '%' does not,
        // so "a%" matches no name below "a...". A full path is always closed.
        if ((oneChar[oneChar.length-1] != '*') || bFullPath)
        	rePattern.append("$");

		// The whole name must match, so every pattern is anchored at the beginning of string.
        	if (rePattern.charAt(0) != '^')
        	{
				rePattern.insert(0, "^");
            }
    	return rePattern.toString();
    }

	/**
	 * Announces every Folder among the search results with no filtering; doListAllLevels uses it
	 * for a bare "*". Non-folder results are skipped, and an IfsException is logged rather than
	 * thrown. The finally block closes the search even on the early return for an empty result,
	 * and a failing close is ignored.
	 */
	private void processSearchResult(Search searchResult, LibrarySession session)
	{
		try {
			searchResult.open();
			SearchResultObject[] searchObjs = searchResult.getItems();
			if (searchObjs == null || searchObjs.length == 0) {
				if (DEBUG) printDebug("searchObjs is empty");
				return;
			}
			MailboxLight curMailbox = null;
			for (  int i = 0; i < searchObjs.length; i++ ) { 
			  LibraryObject curObj = searchObjs[i].getLibraryObject();
			  if ( curObj instanceof Folder ) { 
				if (DEBUG) printDebug("curSearchObj is a Folder");
				curMailbox = MailboxLight.get((Folder)curObj, session, imap_, connectUser_);
				if (curMailbox != null)
				{
					announceMatch(curMailbox);
				}
			  } 
			}
		} catch(IfsException ifse) { 
			imap_.log(6, ifse);
		} finally {
			try {
				searchResult.close();
			} catch(IfsException e1) {}
		}

	}

	/**
	 * Works like the other overload but announces a folder only when reg matches its path_. Since
	 * doSearch builds the pattern with the base path in front, the match is tested against the
	 * whole path from the root.
	 */
	private void processSearchResult(Search searchResult, RE reg, LibrarySession session)
	{
		try {
			searchResult.open();
			SearchResultObject[] searchObjs = searchResult.getItems();
			if (searchObjs == null || searchObjs.length == 0) {
				if (DEBUG) printDebug("searchObjs is empty");
				return;
			}
			MailboxLight curMailbox = null;
			for (  int i = 0; i < searchObjs.length; i++ ) { 
			  LibraryObject curObj = searchObjs[i].getLibraryObject();
			  if ( curObj instanceof Folder ) { 
				if (DEBUG) printDebug("curSearchObj is a Folder");
				curMailbox = MailboxLight.get((Folder)curObj, session, imap_, connectUser_);
				if (curMailbox != null)
				{
					if (reg.match(curMailbox.path_) == true)
					{
						announceMatch(curMailbox.path_, curMailbox);
					}
				}
			  } 
			}
		} catch(IfsException ifse) { 
			imap_.log(6, ifse);
		} finally {
			try {
				searchResult.close();
			} catch(IfsException e1) {}
		}

	}

	/**
	 * Serves a bare "*". It builds the same FOLDER search as doFindMatch from mBox's folder, but
	 * announces every result without a pattern test.
	 */
	private void doListAllLevels(MailboxLight mBox, LibrarySession session) 
	  throws SQLException, ClassNotFoundException,
		java.io.IOException, Exception, IfsException
	{
		if ( ((Folder)mBox.po_).hasSubfolders() )
		{
			if (DEBUG) printDebug("ListAllLevels: has subfolders");
			FolderRestrictQualification qFrq = new FolderRestrictQualification();
			qFrq.setStartFolder((Folder)mBox.po_);
			qFrq.setMaxLevels(0);
			qFrq.setSearchClassname("FOLDER");
			AttributeSearchSpecification searchSpec =
				new AttributeSearchSpecification();
			String classes[] = { "FOLDER" };
			SearchClassSpecification scp =
				new SearchClassSpecification( classes);
			searchSpec.setSearchClassSpecification(scp);
			searchSpec.setSearchQualification(qFrq);
			Search searchResult =
				  new Search(session, searchSpec);
			processSearchResult(searchResult, session);
			}
	}

	/**
	 * Serves a bare "%". It lists only mBox's direct items through getItems and announces those
	 * that are Folders and resolve to a MailboxLight, so deeper folders are never reached.
	 */
	private void doListOneLevel(MailboxLight mBox, LibrarySession session) 
	  throws SQLException, ClassNotFoundException,
		java.io.IOException, Exception, IfsException
	{
  		PublicObject curpo, poList[];
		if ( ((Folder)mBox.po_).hasSubfolders() )
		{
		    poList = ((Folder)mBox.po_).getItems();
			if ( poList != null && poList.length > 0 ) {
				if (DEBUG) printDebug("ListOneLevel: got list of items");
				for (  int i = 0; i < poList.length; i++ ) { 
				  curpo = poList[i];
				  if ( curpo instanceof Folder ) { 
					if (DEBUG) printDebug("curpo is a Folder");
					MailboxLight curMailbox = MailboxLight.get((Folder)curpo, session, imap_, connectUser_);
					if (curMailbox != null)
						announceMatch(curMailbox);
				 }
				}
			}
		}
	}
	/**
	 * Does nothing when mBox is not readable. Only an exact "*" or "%" takes the listing paths;
	 * anything else is prefixed with the base path, so base "Mail" and "Re%" become "Mail/Re%",
	 * then "^Mail\/Re[^/]*$", matched case-insensitively.
	 */
	private void doSearch(MailboxLight mBox, String mailboxEntryToSearch, LibrarySession session) 
	  throws SQLException, ClassNotFoundException,
		java.io.IOException, Exception, IfsException
	{
		RE matcher = null;
		if (mBox.readPerm_ == true)
		{
			if(mailboxEntryToSearch.equalsIgnoreCase("*"))
			{
				doListAllLevels(mBox, session);						
			}
			else if (mailboxEntryToSearch.equalsIgnoreCase("%"))
			{
				doListOneLevel(mBox, session);						
			}
			else
			{
				// At the root, where path_ is empty, no leading "/" is added, so root patterns
				// stay relative.
				String regEx = new String(ToRegex((mBox.path_.length() > 0 ? mBox.path_ + "/" : "") + mailboxEntryToSearch));
				try
				{	matcher=new RE(regEx);
					matcher.setMatchFlags(RE.MATCH_CASEINDEPENDENT);
				}
				catch (RESyntaxException e)
				{		imap_.log(6, e); }

				doFindMatch(mBox, matcher, session);
			}
		}
	}

	/**
	 * Returns true when the listing finished, even if it sent no LIST lines, and false after
	 * sending its own tagged BAD or NO reply. A wrong connection state or a missing argument is
	 * thrown as an IfsException instead.
	 */
	public boolean doCmd(LibrarySession session)
	  throws SQLException, ClassNotFoundException,
		java.io.IOException, Exception, IfsException
	{
		boolean result = false;
		MailboxLight curMailbox = null;
		// These are copied before anything else because printDebug and every helper read these
		// fields.
		imap_ = connection.imap_;
		connectUser_ = connection.userInfo_;
		if (imap_.isLogged(6))
			DEBUG = true;

		// LIST is accepted only after login, in the authenticated or the selected state.
		if ( connection.state_ != ImapConnection.AUTH_STATE &&
	    		connection.state_ != ImapConnection.SELECTED_STATE )
		{
			throw new IfsException( 74015 );
		}

 		if (DEBUG) printDebug("referenceName=" + referenceName + " - mailboxName=" + mailboxName);			

 		if (mailboxName != null && referenceName != null)
 		{
  			mailboxName = ImapMailboxName.utf7Decode(mailboxName);
 			referenceName = ImapMailboxName.utf7Decode(referenceName);
 		}
 		else
 		{
			throw new IfsException( 74012 );			
 		}
 		
		// An empty mailbox name asks only for the hierarchy delimiter, so a single root line with
		// "/" is sent and no folder is looked up.
		if (mailboxName.length() == 0) {
			connection.sendAsIs( "* LIST (\\NoSelect) \"/\" \"\"\r\n");
			result = true;
			return result;
		}

		// A non-empty reference must end in "/", so that joining it with the mailbox name keeps a
		// separator between them.
		if (!referenceName.endsWith("/") && referenceName.length() != 0)
		{
			connection.sendAsIs (tag + " BAD LIST failed. Invalid reference name" + "\r\n");
			return result;
		}
		
		if (DEBUG) printDebug("referenceName = " + referenceName + " " + "mailboxName = " + mailboxName);			

		String pathName;
		String baseName;
		String pattern;
 		// A mailbox name that starts with "/" is absolute and ignores the reference. Otherwise a
 		// leading "/" is dropped from the reference, so "/Mail/" plus "Work" gives "Mail/Work".
 		if (mailboxName.length() != 0 && mailboxName.charAt(0) == '/')
 		{
 			baseName = "";
 			pathName = mailboxName;
 		}
 		else
 		{
 			if ( referenceName.length() > 0 && referenceName.charAt(0) == '/')
				referenceName = referenceName.substring(1);

 			pathName = referenceName + mailboxName;
 		}
 		if (DEBUG) printDebug("pathName= " + mailboxName);			
		
		// Splits pathName at the last "/" before the first wildcard: baseName is the folder to
		// start from and pattern is the rest. For "Mail/Work/%" the first wildcard is at 10 and
		// the prefix "Mail/Work/" has its last "/" at 9, so baseName is "Mail/Work" and pattern is
		// "%". With no "/", no wildcard, or a wildcard at 0, baseName stays "" and pattern is the
		// whole path.
		int lastSeperatorIndex = pathName.lastIndexOf("/");
		if (lastSeperatorIndex < 0)
		{
			baseName = "";
			pattern = pathName;
		}
		else
		{
			int index1 = pathName.indexOf("*");
			int index2 = pathName.indexOf("%");
			int wildcard;
			// find the first wildcard
			if ( index1 >= 0 && index2 >= 0 )
				wildcard = (index1 > index2) ? index2 : index1;
			else if ( index1 < 0 && index2 < 0 )
				wildcard = -1;
			else
				wildcard = (index1 < 0) ? index2 : index1;				
 			if ( wildcard == -1 || wildcard == 0)
 			{
 				baseName = "";
 				pattern = pathName;
 			}
 			else
 			{
				String temp = pathName.substring(0, wildcard);
				// find the preceding /
				lastSeperatorIndex = temp.lastIndexOf("/");
				if ( lastSeperatorIndex < 0 )
				{
					baseName = "";
					pattern = pathName;
				}
				else
				{
					baseName = temp.substring(0, lastSeperatorIndex);
					pattern = pathName.substring(lastSeperatorIndex + 1);
				}
 			}
		}
		
		if (DEBUG) printDebug("baseName = " + baseName + " " + "pattern = " + pattern + " " + "pathName = " + pathName);
			
		// Without wildcards the path names one exact mailbox. It is announced if it resolves, and
		// true is returned either way, so a missing mailbox gives no LIST lines rather than an
		// error.
		if (pattern.indexOf("*") == -1 && pattern.indexOf("%") == -1)
		{
			/* no wildcard */
			String curPath = "";
			if (baseName.length() > 0)
				curPath = baseName + "/" + pattern;
			else
				curPath = pattern;
				
			if (DEBUG) printDebug("curPath = " +curPath);
			
			curMailbox = MailboxLight.get(curPath, session, imap_, connectUser_);
			if (curMailbox != null)
				announceMatch(curMailbox.path_, curMailbox);
			result = true;
			return result;
		}
		else
		{
			// With wildcards the base folder must resolve; if it does not, the command completes
			// with no LIST lines.
			curMailbox = MailboxLight.get(baseName, session, imap_, connectUser_);
			if (DEBUG) printDebug("baseName=" + baseName);

			if(curMailbox == null)
			{
				if (DEBUG) printDebug("MailboxLight get " + baseName + " failed");
				result = true;
				return result;
			}

			// The NO is sent here, but control falls through to the final return, which gives
			// false.
			if(curMailbox.deleted_)
			{
				if (DEBUG) printDebug("mailboxName is deleted" );
				connection.sendAsIs( tag + " NO mailbox is deleted LIST completed" + "\r\n");
			}
			else if (curMailbox.readPerm_)
			{
				doSearch(curMailbox, pattern, session);
				result = true;
				return result;
			}
			else
			{
				if (DEBUG) printDebug("what the hell!");
				connection.sendAsIs( tag + " NO Unknown error. LIST completed" + "\r\n");
				result = false;
				return result;
			}
		}

		return result;
	}
}
