package oracle.ifs.protocols.email.beans;

import oracle.ifs.beans.LibraryObject;
import oracle.ifs.beans.LibrarySession;
import oracle.ifs.beans.Selector;
import oracle.ifs.common.CachedResolverCollection;
import oracle.ifs.common.Collection;
import oracle.ifs.common.CollectionResolver;
import oracle.ifs.common.IfsException;
import oracle.ifs.common.SortSpecification;

/**
 *  A collection resolver for <B>EMAILUSERPROFILE</B> collections.
 *  The collection is registered on the session under the name
 *  <B>EMAILUSERPROFILE</B> and, when resolved, holds all e-mail user
 *  profiles keyed and sorted by their e-mail address. <P>
 *  To install the resolver on a session, <pre>
 *  EmailUserProfileCollectionResolver eucr =
 *      new EmailUserProfileCollectionResolver(ipfSession);</pre>
 */

public class EmailUserProfileCollectionResolver
    implements CollectionResolver
{

protected CachedResolverCollection m_EmailUserProfileCollection;
protected LibrarySession m_Session;


/**
 * Create collection resolver for an EMAILUSERPROFILE collection.
 *
 * @param sess the LibrarySession on which the collection is
 *              registered; if null, nothing is registered
 *
 * @exception IfsException session error registering the collection
 */

public EmailUserProfileCollectionResolver(LibrarySession sess)
    throws IfsException
{
super();
// Without a session, both fields stay null, so getEmailUserProfileCollection returns null and no
// collection is registered.
if (sess != null)
    {
    m_Session = sess;

    // The resolver passes itself, so refreshes of this collection come back through
    // resolveCollection.
    m_EmailUserProfileCollection = new CachedResolverCollection(this,
        "oracle.ifs.protocols.email.beans.EmailUserProfile");

    sess.registerCollection(
        m_EmailUserProfileCollection, "EMAILUSERPROFILE");
    }
}


/**
 * This method returns a Collection. The objects in this collection
 * are EmailUserProfile's keyed by their e-mail address.
 *
 * @return Collection of e-mail user profiles, or null if no session
 *              was supplied on initialization
 *
 * @exception IfsException declared for subclasses
 */

public final Collection getEmailUserProfileCollection()
    throws IfsException
{
return m_EmailUserProfileCollection;
}


/**
 * Procedure for collection refresher.
 *
 * @param collection CachedResolverCollection that must be refreshed
 *
 * @exception IfsException session error resolving collection
 */

public void resolveCollection(CachedResolverCollection collection)
    throws IfsException
{
// Only the collection this instance created is filled; any other collection passed in is left
// untouched.
if (collection == m_EmailUserProfileCollection)
    {
    // Sort ascending on the e-mail address

    SortSpecification sortSpecification = new SortSpecification(
        new String[]{"EMAILADDRESS"}, new boolean[]{true});

    // Query for EMAILUSERPROFILEs sorted on key

    Selector selector = new Selector(m_Session);
    selector.setSearchClassname("EMAILUSERPROFILE");
    selector.setSortSpecification(sortSpecification);
    
    LibraryObject[] profs = selector.getItems();
    // A null query result is treated as no profiles, so setItems receives two empty arrays rather
    // than null.
    if (profs == null)
        {
        profs = new EmailUserProfile[0];
        }
    // Set query result

    int size = profs.length;
    String[] profAddrs = new String[size];
    for (int i = 0; i < size; i++)
        {
        // Every item returned for EMAILUSERPROFILE must be an EmailUserProfile, or this cast
        // throws ClassCastException.
        EmailUserProfile prof = (EmailUserProfile)profs[i];
        profAddrs[i] = prof.getEmailAddress();
        }

    // Keys and items are parallel arrays: profAddrs[i] is the address of profs[i], both in the
    // query's ascending address order.
    m_EmailUserProfileCollection.setItems(profAddrs, profs);
    }
}


}
