/*
 * Holds the library session for mail tools and resolves an email address to its user, profile,
 * mail folder and named mailbox. Connect or connect must run first, since every lookup uses
 * m_session. Lookups chain: an address maps to an EmailUserProfile through a cached profile
 * collection, the profile's MAILDIRECTORYLOCATION attribute gives the mail folder, and a mailbox
 * name is resolved inside that folder and created on demand. getUser follows the profile's
 * DIRECTORYUSER attribute instead.
 */
package oracle.ifs.protocols.email.transport;

import oracle.ifs.beans.DirectoryUser;
import oracle.ifs.beans.Folder;
import oracle.ifs.beans.FolderDefinition;
import oracle.ifs.beans.FolderPathResolver;
import oracle.ifs.beans.LibrarySession;
import oracle.ifs.beans.Search;
import oracle.ifs.beans.SearchResultObject;
import oracle.ifs.common.AttributeValue;
import oracle.ifs.common.BaseApp;
import oracle.ifs.common.CleartextCredential;
import oracle.ifs.common.Collection;
import oracle.ifs.common.ConnectOptions;
import oracle.ifs.common.IfsException;
import oracle.ifs.protocols.email.beans.EmailUserProfile;
import oracle.ifs.protocols.email.beans.EmailUserProfileCollectionResolver;
import oracle.ifs.search.AttributeQualification;
import oracle.ifs.search.AttributeSearchSpecification;
import oracle.ifs.search.SearchClassSpecification;

/**
 * Base class for mail tools: session connection and mailbox lookup helpers.
 */
public abstract class MailBase extends BaseApp
{
  // Should not have any messages in production.
  public final boolean DEBUG = false;

  ///////////////////////////////////////////////////////////////////////////////
  // Instance Variables
  ///////////////////////////////////////////////////////////////////////////////
  protected LibrarySession m_session; // Session

  /**
   * Default mailbox name used by both mailboxFor overloads.
   */
  public final String m_inbox = "inbox";

  /**
   * Both are created lazily on the first profile lookup and then reused, so later lookups go
   * through the same collection for the rest of the object's life.
   */
  EmailUserProfileCollectionResolver m_resolver = null;
  Collection m_coll = null;

  public DirectoryUser getUser(String userEmailAddress) throws IfsException
  {
    DirectoryUser result = null;
    // A null profile gives a null user rather than an error.
    EmailUserProfile eup = getEmailUserProfile(userEmailAddress);
    if(eup!=null)
    {
      AttributeValue att = eup.getAttribute("DIRECTORYUSER");
      result = (DirectoryUser)att.getDirectoryObject(m_session);
    }
    return result;
  }

  public Folder mailboxFor(EmailUserProfile eup) throws IfsException
  {
    // Passes create=true, so a missing inbox is made instead of reported.
    return getMailDir(eup, m_inbox, true);
  }

  public Folder mailboxFor(String userName) throws IfsException
  {
    return getMailDir(userName, m_inbox, true);
  }

  public Folder getMailDir(String userName, String mailboxName,
                           boolean create) throws IfsException
  {
    Folder mailFolder = getMailFolder(userName);
    // An address with no profile is reported with the same error code, 12200, that
    // getEmailUserProfile turns into a null result.
    if(mailFolder == null) throw new IfsException(12200, new Object[] { userName }); // no profile for the address
    return getMailDir(mailFolder, mailboxName, create);
  }

  public Folder getMailDir(EmailUserProfile eup, String mailboxName,
                           boolean create) throws IfsException
  {
    Folder mailFolder = getMailFolder(eup);
    return getMailDir(mailFolder, mailboxName, create);
  }

  public Folder getMailDir(Folder mailFolder, String mailboxName,
                           boolean create) throws IfsException
  {
    Folder result = null;
    FolderPathResolver resolver = new FolderPathResolver(m_session);
    // The mailbox name is resolved relative to mailFolder, so a bare name such as inbox means a
    // direct child of that folder.
    resolver.setCurrentDirectory(mailFolder);

    try 
    {
      result = (Folder) resolver.findPublicObjectByPath(mailboxName);
    }
    catch (IfsException e)
    {
      // Create the mailbox when the path cannot be resolved, if asked to.
      switch (e.getErrorCode())
      {
        // These two codes lead to creation when create is true; with create false, or with any
        // other code, the exception is rethrown.
        case 10201:
        case 30619:
          if (create)
          {
            FolderDefinition mbdef = new FolderDefinition(m_session);
            mbdef.setName(mailboxName);
            result = (Folder)m_session.createPublicObject(mbdef);
            // The new folder is then linked into mailFolder, which is where the next lookup by
            // path searches.
            mailFolder.addItem(result);
          }
          else
          {
            throw e;
          }
        break;
        default:
          throw e;
      }
    }
    return result;
  }

  public EmailUserProfile getEmailUserProfile(String userEmailAddress) throws IfsException
  {
    EmailUserProfile result = null;

    if(m_resolver == null)
      m_resolver = new EmailUserProfileCollectionResolver(m_session);

    if(m_coll == null)
      m_coll = m_resolver.getEmailUserProfileCollection();
    try
    {
      // The collection is looked up with the address itself as the key.
      result = (EmailUserProfile)m_coll.getItems(userEmailAddress);
    }
    catch(IfsException ifs)
    {
      // An unknown address yields no profile.
      switch(ifs.getErrorCode())
      {
        // This code maps to a null result, which getUser and getMailFolder treat as having no
        // profile.
        case 12200:
          result = null;
          break;
        default:
          throw ifs;
      }
    }

    return result;
  }

  //////////////////////////////////////////////////////////////////////////////
  // Utility Functions.
  //////////////////////////////////////////////////////////////////////////////

  public EmailUserProfile getEmailUserProfileFromSearch(String userName) throws IfsException
  {
    EmailUserProfile eup = null;

    // Search the profiles by email address.
    AttributeQualification qualification = new AttributeQualification();
    // Unlike getEmailUserProfile, this queries the EMAILUSERPROFILE class directly instead of the
    // cached collection, and it returns null when nothing matches.
    qualification.setAttribute("EMAILADDRESS");
    qualification.setOperatorType(0); // equality
    qualification.setValue(userName);

    AttributeSearchSpecification searchSpec = new AttributeSearchSpecification();
    String[] classes = { "EMAILUSERPROFILE" };
    searchSpec.setSearchClassSpecification(new SearchClassSpecification(classes));
    searchSpec.setSearchQualification(qualification);

    Search searchResult = new Search(m_session, searchSpec);
    // The search is opened before its items are read and closed in the finally block, even when
    // getItems or a cast throws.
    searchResult.open();

    try
    {
    SearchResultObject[] SROs = searchResult.getItems();
    if(SROs != null && SROs.length != 0)
    {
      // Expect a single match; the last one wins.
      for(int i = 0; i < SROs.length; i++)
      {
        eup = (EmailUserProfile)(SROs[i].getLibraryObject());
      }
    }
    }
    finally
    {
    searchResult.close();
    }
    return eup;
  }

  // Use the user profile to locate the folder with the mail items.
  public Folder getMailFolder(String userName) throws IfsException
  {
    EmailUserProfile emailProfile = getEmailUserProfile(userName);

    return getMailFolder(emailProfile);
  }

  public Folder getMailFolder(EmailUserProfile emailProfile) throws IfsException
  {
    Folder mailFolder = null;

    if(emailProfile != null)
    {
      //get the MailFolder Attribute
      AttributeValue attrValue = 
        emailProfile.getAttribute("MAILDIRECTORYLOCATION");
      // The attribute value is read as a public object and cast to Folder; a null profile skips
      // this step and yields null.
      mailFolder = (Folder)attrValue.getPublicObject(m_session);
    }

    return mailFolder;
  }

  ///////////////////////////////////////////////////////////////////////////////
  // Connection Maintenance
  ///////////////////////////////////////////////////////////////////////////////
  public void Connect() throws IfsException
  {
    CleartextCredential credential = getCleartextCredential();
    ConnectOptions options = getConnectOptions();

    // The credential and options come from BaseApp, and the resulting session replaces any earlier
    // m_session.
    m_session = super.connect(credential, options);
  }

  public LibrarySession connect() throws IfsException
  {
    // This overload also stores the session as well as returning it, so either connect method
    // prepares the lookup helpers above.
    m_session = super.connect();
    return m_session;
  }

  ///////////////////////////////////////////////////////////////////////////////
  // Construction
  ///////////////////////////////////////////////////////////////////////////////

  public MailBase(String[] args)
  {
    super(args);
  }
}
