/* Stand-in for the host's IfsStore: the JavaMail store "ifs" over the mail folders of the session's user. */
package oracle.ifs.adk.mail;

import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.URLName;

import oracle.ifs.beans.LibrarySession;
import oracle.ifs.beans.Search;
import oracle.ifs.beans.SearchResultObject;
import oracle.ifs.common.AttributeValue;
import oracle.ifs.common.IfsException;
import oracle.ifs.protocols.email.beans.EmailUserProfile;
import oracle.ifs.search.AttributeQualification;
import oracle.ifs.search.AttributeSearchSpecification;
import oracle.ifs.search.SearchClassSpecification;

public class IfsStore extends Store
{
  LibrarySession m_Session;

  public IfsStore(Session session, URLName url) { super(session, url); }

  public void setLibrarySession(LibrarySession session) { m_Session = session; }

  public Folder getDefaultFolder() { return new IfsFolder(this, ""); }

  /** The folder at the path below the user's mail folder ("inbox", "inbox/Sub1"). */
  public Folder getFolder(String name) { return new IfsFolder(this, name); }

  public Folder getFolder(URLName url) { return getFolder(url.getFile()); }

  /** The EMAILUSERPROFILE of the session's user. */
  static EmailUserProfile profileOf(LibrarySession session) throws IfsException
  {
    AttributeQualification q = new AttributeQualification();
    q.setAttribute("DIRECTORYUSER");
    q.setOperatorType(0);
    q.setValue(AttributeValue.newAttributeValue(session.getDirectoryUser()));
    AttributeSearchSpecification spec = new AttributeSearchSpecification();
    spec.setSearchClassSpecification(new SearchClassSpecification(new String[] { "EMAILUSERPROFILE" }));
    spec.setSearchQualification(q);
    Search search = new Search(session, spec);
    search.open();
    SearchResultObject[] found = search.getItems();
    search.close();
    if (found.length == 0) throw new IfsException(12200, new Object[] { "EMAILUSERPROFILE" });
    return (EmailUserProfile) found[0].getLibraryObject();
  }

  static MessagingException error(Exception e) { return new MessagingException(e.getMessage(), e); }
}
