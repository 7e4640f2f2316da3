/*
 * Holds one library session's user and looks up, then caches, the user's home folder, its name,
 * the mail folder and the mail folder path. The mail folder is the MAILDIRECTORYLOCATION attribute
 * of the EMAILUSERPROFILE object whose DIRECTORYUSER is the session's directory user, found by an
 * attribute search. The subscription list is read from and written to that profile's
 * SUBSCRIPTIONLIST attribute. The folder getters log lookup failures at level 6 and return null;
 * the subscription methods log failures and rethrow them.
 */
package oracle.ifs.protocols.email.imap4.server;

import java.util.Vector;

import oracle.ifs.beans.DirectoryUser;
import oracle.ifs.beans.Folder;
import oracle.ifs.beans.LibrarySession;
import oracle.ifs.beans.PrimaryUserProfile;
import oracle.ifs.beans.Search;
import oracle.ifs.beans.SearchResultObject;
import oracle.ifs.common.AttributeValue;
import oracle.ifs.common.IfsException;
import oracle.ifs.protocols.email.beans.EmailUserProfile;
import oracle.ifs.search.AttributeQualification;
import oracle.ifs.search.AttributeSearchSpecification;
import oracle.ifs.search.SearchClassSpecification;

/**
 * This class represents the User information.
 */

class ImapUser implements ImapConstants {

	private boolean     DEBUG=false;
	DirectoryUser       dirUser_;
	PrimaryUserProfile  userProfile_;
	LibrarySession      session_;
	Folder              mailMailbox_;
	Folder              homeFolder_;
	String              mailPath_;
	String              homePath_;
	EmailUserProfile    emailProfile_;

	Imap imap_;
	void printDebug(String str){
		this.imap_.log(6,"[ImapUser] "+str);
	}

	public ImapUser(LibrarySession session, Imap imap) {
		session_= session;
		mailMailbox_=null;
		homeFolder_=null;
		mailPath_=null;
		homePath_=null;
		emailProfile_=null;
		imap_=imap;
	}

	/**
	 * Only a non-null result stays cached; after a failed lookup the field is null, so the next
	 * call looks the folder up again.
	 */
	protected Folder getHomeFolder() {
		Folder homeFolder=null;
		if (homeFolder_ != null) {
			return homeFolder_;
		}
		try{
			homeFolder=session_.getPrimaryUserProfile().getHomeFolder();
		}
		catch(IfsException ie){
			this.imap_.log(6,ie);
		}
		homeFolder_=homeFolder;
		return homeFolder;
	}

	/**
	 * Returns the home folder's getName value and caches it; it reads the profile again instead of
	 * using homeFolder_.
	 */
	protected String getHomeFolderPath() {
		String homePath=null;
		if (homePath_ != null) {
			return homePath_;
		}
		try{
			homePath=session_.getPrimaryUserProfile().getHomeFolder().getName();
		}
		catch(IfsException ie){
			this.imap_.log(6,ie);
		}
		homePath_=homePath;
		return homePath;
	}

	/**
	 * Searches EMAILUSERPROFILE objects whose DIRECTORYUSER equals the session's directory user
	 * id, with operator type 0. If several match, the last one in the result array is returned; if
	 * none match, null. The search is closed before either normal return, and an IfsException is
	 * logged and rethrown.
	 */
	private EmailUserProfile getEmailUserProfile() throws IfsException {
		EmailUserProfile eup = null;
		try {
			DirectoryUser duser    = session_.getDirectoryUser();
			AttributeQualification aq1 = new AttributeQualification();
			aq1.setAttribute("EMAILUSERPROFILE","DIRECTORYUSER");
			aq1.setOperatorType(0);
			aq1.setValue(AttributeValue.newAttributeValue(duser.getId()));

			AttributeSearchSpecification asp = new AttributeSearchSpecification();
			SearchClassSpecification scp = new SearchClassSpecification(new String[]{"EMAILUSERPROFILE"});
			asp.setSearchClassSpecification(scp);
			asp.setSearchQualification(aq1);

			Search  searchResult   = new Search(session_,asp);
			searchResult.open();
			SearchResultObject[] searchObjs = searchResult.getItems();
			if (searchObjs == null || searchObjs.length == 0 ) {
				if (DEBUG) printDebug("searchObjs is empty");
				searchResult.close();
				return eup;
			}
			for (int i=0; i<searchObjs.length; i++) {
				if (DEBUG) printDebug("eupname = " + searchObjs[i].getLibraryObject().getName());
				if (DEBUG) printDebug("eupnameid = " + searchObjs[i].getLibraryObject().getId());
				eup=(EmailUserProfile)searchObjs[i].getLibraryObject();
			}
			searchResult.close();
		}
		catch(IfsException ie) {
			this.imap_.log(6,ie);
			throw ie;
		}
		return eup;
	}

	/**
	 * True as soon as a mail folder is cached or can be found; no profile, or a failed lookup,
	 * gives false.
	 */
	protected boolean isEmailUser() {
		if (mailMailbox_ != null) {
			return true;
		}
		mailMailbox_=getMailFolder();
		return (mailMailbox_ != null);
	}

	/**
	 * The profile is cached in emailProfile_ once found, so later calls skip the search; without a
	 * profile the result is null.
	 */
	protected Folder getMailFolder() {
		Folder mailFolder=null;

		if (mailMailbox_ != null) {
			return mailMailbox_;
		}
		try {
			if (emailProfile_ == null) {
				emailProfile_ = getEmailUserProfile();
			}
			if (emailProfile_ != null) {
				AttributeValue attrValue=emailProfile_.getAttribute("MAILDIRECTORYLOCATION");
				mailFolder = (Folder)attrValue.getPublicObject(session_);
			}
		}
		catch(IfsException ie){
			this.imap_.log(6,ie);
		}
		mailMailbox_=mailFolder;
		return mailFolder;
	}

	/**
	 * Returns the mail folder's getAnyFolderPath value, cached after the first non-null result;
	 * null when there is no mail folder.
	 */
	protected String getMailFolderPath() {
		String path=null;

		if (mailPath_ != null) {
			return mailPath_;
		}
		try {
			if (mailMailbox_ == null) {
				mailMailbox_=getMailFolder();
			}
			if (mailMailbox_ != null) {
				path = mailMailbox_.getAnyFolderPath();
			}
		}
		catch(IfsException ie){
			this.imap_.log(6,ie);
		}
		mailPath_=path;
		return path;
	}

	/**
	 * Runs the profile search on each call instead of using emailProfile_; null when no profile
	 * exists.
	 */
	protected synchronized String[] getSubscriptionList() throws IfsException {
		AttributeValue attrValue;
		String[] subList=null;

		try {
			EmailUserProfile emailProfile = getEmailUserProfile();

			if (emailProfile != null) {
				attrValue     = emailProfile.getAttribute("SUBSCRIPTIONLIST");
				subList =attrValue.getStringArray(session_);
				if (DEBUG && (subList == null || subList.length == 0)) {
					printDebug("Subscription list is empty");
				}
			}
		}
		catch(IfsException ie){
			this.imap_.log(6,ie);
			throw ie;
		}
		return subList;
	}

	/**
	 * An empty list is stored as a one-element array holding "" rather than as an empty array.
	 * Without a profile nothing is written.
	 */
	protected synchronized void setSubscriptionList(Vector subList) throws IfsException {
		String [] subArray;
		if (subList.size() > 0) {
			subArray=new String[subList.size()];
			subList.copyInto(subArray);
		}
		else {
			subArray = new String[1];
			subArray[0] = "";
		}

		try {
			EmailUserProfile emailProfile = getEmailUserProfile();
			if (emailProfile != null)
			emailProfile.setAttribute("SUBSCRIPTIONLIST",(AttributeValue.newAttributeValue(subArray)));
		}

		//
		// if eup not exist catch the exception and continue
		//
		catch(IfsException ie){
			this.imap_.log(6,ie);
			// An IfsException carrying error code 12200 is logged and swallowed; any other is
			// rethrown.
			if (ie.containsErrorCode(12200)) {
				if (DEBUG) printDebug("eup not exist");
			}
			else {
				throw ie;
			}
		}
	}
}
