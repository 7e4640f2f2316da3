/*
 * Maps an email address to the repository objects of its owner: the EmailUserProfile, its
 * DirectoryUser and PrimaryUserProfile, the mail folder named by the profile's
 * MAILDIRECTORYLOCATION attribute, and named mailboxes inside that folder. Address lookups go
 * through a profile collection cached in fields on first use, while getUser and the search method
 * use m_session, so preRun must run first. Every getMailDir overload ends in the Folder version,
 * which can create a missing mailbox. connectNewSession opens extra administration-mode sessions
 * from the parameter table, as SmtpListener does for its pool.
 */
package oracle.ifs.protocols.email.smtp;

import java.util.Locale;

import oracle.ifs.beans.DirectoryUser;
import oracle.ifs.beans.Folder;
import oracle.ifs.beans.FolderDefinition;
import oracle.ifs.beans.FolderPathResolver;
import oracle.ifs.beans.LibraryObject;
import oracle.ifs.beans.LibraryObjectDefinition;
import oracle.ifs.beans.LibraryService;
import oracle.ifs.beans.LibrarySession;
import oracle.ifs.beans.PrimaryUserProfile;
import oracle.ifs.beans.Search;
import oracle.ifs.beans.SearchResultObject;
import oracle.ifs.common.AttributeValue;
import oracle.ifs.common.Collection;
import oracle.ifs.common.ConnectOptions;
import oracle.ifs.common.Credential;
import oracle.ifs.common.IfsException;
import oracle.ifs.common.ParameterTable;
import oracle.ifs.management.domain.IfsServer;
import oracle.ifs.management.domain.Server;
import oracle.ifs.protocols.email.beans.EmailUserProfile;
import oracle.ifs.protocols.email.beans.EmailUserProfileCollectionResolver;
import oracle.ifs.search.AttributeQualification;
import oracle.ifs.search.AttributeSearchSpecification;
import oracle.ifs.search.SearchClassSpecification;

abstract public class MailServer extends IfsServer
{
	protected LibrarySession m_session;				        // session opened in preRun.

	public MailServer() throws IfsException
	{
	}

	/**
	 * Built on the first getEmailUserProfile call with that call's session. Later calls reuse it
	 * whatever session they pass, and m_coll likewise keeps the first collection fetched.
	 */
	EmailUserProfileCollectionResolver m_resolver = null;
	Collection m_coll = null;

	/**
	 * Mailbox name that mailboxFor resolves as a path relative to the user's mail folder.
	 */
	public final String m_inbox = "inbox";

	public void preRun() throws Exception
	{
		m_session = connectSession();
	}

	// get DirectoryUser object associated to a mail address stored in a user
	// profile. If there is no object that match this mail address, return null
	public DirectoryUser getUser(String userEmailAddress, LibrarySession session) throws IfsException
	{
		DirectoryUser result = null;
		EmailUserProfile emailUser = getEmailUserProfile(userEmailAddress, session);
		if (emailUser != null)
		{
			AttributeValue attr = emailUser.getAttribute("DIRECTORYUSER");
			// The directory object is fetched through m_session, not the session argument.
			result = (DirectoryUser) attr.getDirectoryObject(m_session);
		}
		return result;
	}

	public PrimaryUserProfile getPrimaryUserProfile(String userEmailAddress, LibrarySession session) throws IfsException
	{
		DirectoryUser directoryUser = getUser(userEmailAddress, session);
		PrimaryUserProfile result;
		if (directoryUser == null)
			result = null;
		else
			result = directoryUser.getPrimaryUserProfile();
		return result;
	}

	/**
	 * Return the "Inbox" folder associated to an EmailUserProfile. If there is no existing "inbox", one is created.
	 */
	public Folder mailboxFor(EmailUserProfile eup, LibrarySession session) throws IfsException
	{
		return getMailDir(eup, m_inbox, true, session);
	}

	/**
	 * Return the "Inbox" folder associated to a user name. If there is no existing "inbox", one is created.
	 */
	public Folder mailboxFor(String userName, LibrarySession session) throws IfsException
	{
		return getMailDir(userName, m_inbox, true, session);
	}

	/**
	 * An unknown address gives a null mail folder, and the Folder overload never creates a mailbox
	 * under a null folder.
	 */
	public Folder getMailDir(String userName, String mailboxName, boolean create, LibrarySession session) throws IfsException
	{
		Folder mailFolder = getMailFolder(userName, session);
		return getMailDir(mailFolder, mailboxName, create, session);
	}

	public Folder getMailDir(EmailUserProfile eup, String mailboxName, boolean create, LibrarySession session) throws IfsException
	{
		Folder mailFolder = getMailFolder(eup, session);
		return getMailDir(mailFolder, mailboxName, create, session);
	}

	/**
	 * Only error codes 10201 and 30619 from the path lookup can lead to creation, and only when
	 * create is true and mailFolder is non-null. A folder named mailboxName is then created and
	 * filed under mailFolder, where the lookup searches. Any other error, or a handled code
	 * without both conditions, is rethrown.
	 */
	public Folder getMailDir(Folder mailFolder, String mailboxName, boolean create, LibrarySession session) throws IfsException
	{
		Folder result = null;
		// get the folder
		FolderPathResolver folderPathResolver = new FolderPathResolver(session);
		// sets current directory
		folderPathResolver.setCurrentDirectory(mailFolder);
		// gets a directory object
		try
		{
			result = (Folder) folderPathResolver.findPublicObjectByPath(mailboxName);
		}
		catch (IfsException e)
		{
			switch (e.getErrorCode())
			{
				case 10201:
				case 30619:
					{
						if (create && mailFolder != null)	{
							FolderDefinition mbdef = new FolderDefinition(session);
							mbdef.setName(mailboxName);
							result = (Folder) session.createPublicObject(mbdef);
							mailFolder.addItem(result);
							e.printStackTrace();
						}
						else
							throw e;
						break;
					}
				default:
					throw e;
			}
		}
		return result;
	}

	/**
	 * Error code 12200 from the collection lookup counts as no match and gives null; any other
	 * error propagates.
	 */
	public EmailUserProfile getEmailUserProfile(String userEmailAddress, LibrarySession session) throws IfsException
	{

		EmailUserProfile result = null;

		if (m_resolver == null)
			m_resolver = new EmailUserProfileCollectionResolver(session);

		if (m_coll == null)
		{

			m_coll = m_resolver.getEmailUserProfileCollection();

		}

		log(6, "Total number of profiles : " + m_coll.getItemCount() + "\nEmail address : " + userEmailAddress);

		try
		{
			result = (EmailUserProfile) m_coll.getItems(userEmailAddress);
		}
		catch (IfsException e)
		{
			if (!e.containsErrorCode(12200))
				throw e;
			else
				result = null;
		}
		return result;
	}

	/**
	 * Searches EMAILUSERPROFILE objects whose EMAILADDRESS is compared with userName using
	 * operator type 0, through m_session. If several match, the loop leaves the last one in eup;
	 * if none match, null is returned.
	 */
	public EmailUserProfile getEmailUserProfileFromSearch(String userName) throws IfsException
	{

		EmailUserProfile eup = null;

		// Define the attribute qualification
		AttributeQualification aq1 = new AttributeQualification();
		aq1.setAttribute("EMAILADDRESS");
		aq1.setOperatorType(0);
		aq1.setValue(userName);

		// Define the search spec.
		AttributeSearchSpecification asp = new AttributeSearchSpecification();
		String classes[] = new String[]{"EMAILUSERPROFILE"};
		asp.setSearchClassSpecification(new SearchClassSpecification(classes));
		asp.setSearchQualification(aq1);

		// Perform the search.
		Search searchResult = new Search(m_session, asp);
		searchResult.open();

		SearchResultObject[] searchObjs = searchResult.getItems();

		if ((searchObjs == null) || (searchObjs.length == 0))
		{
			log(6, "searchObjs is empty");
		}
		else
		{
			for (int i = 0; i < searchObjs.length; i++)
			{
				log(6, "eupname = " + searchObjs[i].getLibraryObject().getName());
				eup = (EmailUserProfile) searchObjs[i].getLibraryObject();
			}
		}
		searchResult.close();
		return eup;
	}

	// get mailDirectoryLocation attribute value for the user specified by userEmailAddress
	public Folder getMailFolder(String userName, LibrarySession session) throws IfsException
	{
		// get the email user profile
		EmailUserProfile emailProfile = getEmailUserProfile(userName, session);
		return getMailFolder(emailProfile, session);
	}

	/**
	 * A null profile gives a null folder; otherwise the attribute value is resolved with the given
	 * session.
	 */
	public Folder getMailFolder(EmailUserProfile emailProfile, LibrarySession session) throws IfsException
	{
		Folder mailFolder = null;
		if (emailProfile != null)
		{
			// get the attribute object
			AttributeValue attrValue = emailProfile.getAttribute("MAILDIRECTORYLOCATION");
			// get the public object associated to that attribute
			mailFolder = (Folder) attrValue.getPublicObject(session);
		}
		return mailFolder;
	}

	/**
	 * Opens a session separate from m_session. The connect runs under this object's monitor, so
	 * concurrent callers connect one at a time. Any failure is wrapped in IfsException 45360 with
	 * the cause attached.
	 */
	protected final LibrarySession connectNewSession() throws IfsException
	{
		try
		{
			LibrarySession session;
			synchronized (this)
			{
				// Retrieve parameters from parameter table.
				ParameterTable pt = getParameterTable();
				String userName = pt.getString("IFS.SERVER.SESSION.User");
				String applicationName = pt.getString("IFS.SERVER.SESSION.ApplicationName", getName());
				// Get the name of the locale used during connection.
				String localeLanguage = pt.getString("IFS.SERVER.SESSION.LOCALE.Language");
				String localeCountry = pt.getString("IFS.SERVER.SESSION.LOCALE.Country");
				String localeVariant = pt.getString("IFS.SERVER.SESSION.LOCALE.Variant", "");
				Locale locale = null;
				// A locale is built only when both language and country are set; otherwise the
				// connect options get a null locale.
				if (localeLanguage != null && localeCountry != null)
					locale = new Locale(localeLanguage, localeCountry, localeVariant);
				// Connect to iFS.
				Credential credential = getCredential(userName);
				ConnectOptions options = new ConnectOptions();
				options.setLocale(locale);
				options.setApplicationName(applicationName);
				LibraryService service = getService();
				session = service.connect(credential, options);
				// Set admin flag here:
				try
				{
					// A session that cannot enter administration mode is disconnected before the
					// error is rethrown, so it is not left open.
					session.setAdministrationMode(true);
				}
				catch (Exception e)
				{
					// disconnect here
					try
					{
						session.disconnect();
					}
					catch (Exception e2)
					{
					}
					throw e;
				}
			}
			return session;
		}
		catch (Exception e)
		{
			throw new IfsException(45360, e);
		}
	}


	/**
	 * SmtpListener calls this after every pool change and at start and stop, and ignores its
	 * exceptions.
	 */
	public abstract void updateDynamicProperties() throws Exception;

}
