package oracle.ifs.protocols.email.beans;

import oracle.ifs.beans.LibrarySession;
import oracle.ifs.beans.PublicObject;
import oracle.ifs.beans.TieFolder;
import oracle.ifs.common.AttributeValue;
import oracle.ifs.common.IfsException;
import oracle.ifs.common.Transaction;
import oracle.ifs.server.S_LibraryObjectData;

/**
 *  IFS mailbox folder class, implemented as a TieFolder. A mailbox 
 *  folder is an Internet location that represents a set of mail messages. 
 *  A Mailbox may be configured as a leaf folder to which no other mailbox  
 *  objects may be added, or as a container for other mailbox objects.<P>
 *  <B>The Mailbox class is a wrapper for an IFS Folder object.</B><BR>
 */

public class Mailbox extends TieFolder
{


/**
 * MailboxDefinition passes this name to setClassname.
 */
public static final String CLASS_NAME = "MAILBOX";


/**
 * Flag indicates that this is a No Select mailbox.
 */

public static final String NO_SELECT_ATTRIBUTE = "NOSELECT";


/**
 * Flag indicates that this is a Marked mailbox.
 */

public static final String MARKED_ATTRIBUTE = "MARKED";


/**
 * Flag indicates that this is a no-inferior mailbox.
 */

public static final String NO_INFERIOR_ATTRIBUTE = "NOINFERIORS";


/**
 * Flag indicates that this is a Unmarked mailbox.
 */

public static final String UNMARKED_ATTRIBUTE = "UNMARKED";


/**
 * Attribute for the 'next UID' property of the mailbox.
 */

public static final String NEXT_UID_ATTRIBUTE = "NEXTUIDVALUE";


/**
 * Protected, so only subclasses and this package can construct it; the arguments go straight to
 * TieFolder.
 */
protected Mailbox(LibrarySession session, Long libraryId, Long classId,
        S_LibraryObjectData data)
    throws IfsException
{
super(session, libraryId, classId, data);
}

///////////////////////////////////////////////////////////////////////////////
/**
 *  Adds a public object to the folder.  Messages are assigned the next
 *  Uid value of the mailbox and locked before being added.  The
 *  Uid value may be used by IMAP clients to uniquely identify the messages
 *  in the mailbox.
 *
 * @param item the LibraryObject to add
 *
 * @exception IfsException thrown on iFS error
 */

public synchronized void addItem(PublicObject item)
    throws IfsException
{
// Add the message with a Uid value

Transaction transaction = null;
IfsException completionError = null;
int tries = 0;

// Only Message items get a UID and a lock; other objects go straight to super.addItem. The method
// is synchronized on this Mailbox, so two threads using the same object cannot read the same next
// UID.
if (item instanceof Message)
    {
    try
        {
        // Start transaction just in case

        transaction = m_Session.beginTransaction();

        // Get the Uid value of the next message

        long nextUid = getNextUidValue();
        // Uid values start at 1

        if (nextUid == 0L)
            {
            // A stored value of 0 is treated as unset, so the first message gets UID 1 and the
            // attribute becomes 2.
            nextUid = 1L;
            }
        ((Message)item).setUid(nextUid);      
        // Set the attribute which will lock the message

        ((Message)item).setAttribute("MESSAGELOCK",
            AttributeValue.newAttributeValue(true));

        // Increment and set the next Uid value

        nextUid++;               
        // Stores the following UID, e.g. after assigning UID 7 the attribute holds 8. This write
        // shares the transaction with setUid and the lock.
        AttributeValue value = AttributeValue.newAttributeValue(nextUid);
        setAttribute(NEXT_UID_ATTRIBUTE, value);
                
        // Complete the transaction

        do
            {
            // Completion is retried every 100 ms, ten times at most. The loop ends when completion
            // succeeds, when the tenth try fails (its error goes to the caller) or when the sleep
            // is interrupted.
            try
                {
                m_Session.completeTransaction(transaction);
                // Clearing the transaction ends the loop and tells the finally block there is
                // nothing to abort.
                transaction = null;
                }
            catch (IfsException iE)
                {
                if (++tries >= 10)
                    throw iE;
                completionError = iE;
                Thread.sleep(100);
                }
            }
        while (transaction != null);
        }
    catch (IfsException iE)
        {
        // If beginTransaction, setUid, setAttribute or every completion try fails, the finally
        // block aborts the open transaction and the item is not added.
        throw iE;
        }

    catch (InterruptedException iE)
        {
        // We tried to recover the transaction but failed: the interrupt is kept, the completion
        // error goes to the caller and the item is not added.
        Thread.currentThread().interrupt();
        throw completionError;
        }

    finally
        {
        // A non-null transaction here means completion never succeeded, either after an exception
        // or after an interrupted retry. It is aborted, which undoes the UID, the lock and the
        // counter update.
        if (transaction != null)
            {
            m_Session.abortTransaction(transaction);
            transaction = null;
            }
        }
    }
// Reached only once the UID changes are committed (or for items other than messages).
super.addItem(item);

}

///////////////////////////////////////////////////////////////////////////////
/**
 *  Returns the UIDVALIDITY value.  In this server, this is always the object
 *  id of mailbox folder but other implementations may vary.
 *
 * @return the uid value for this folder
 */

public long getUidValidity()
{
// The object id never changes for a given folder, so UIDVALIDITY stays constant for the life of
// this mailbox.
return m_Id;
}

///////////////////////////////////////////////////////////////////////////////
/**
 *  Get the UNMARKED bit.
 *
 * @return state of UNMARKED bit
 *
 * @exception IfsException thrown on iFS error
 */

public boolean isUnmarked()
    throws IfsException
{
AttributeValue value = getAttribute(UNMARKED_ATTRIBUTE);
// An absent attribute reads as false; the other flag getters follow the same rule.
return (value == null ? false : value.getBoolean(m_Session));
}

///////////////////////////////////////////////////////////////////////////////
/**
 *  Set the UNMARKED bit.  Return the old state.
 *
 * @param flag the new state
 *
 * @return state of bit before this operation
 *
 * @exception IfsException thrown on iFS error
 */

public boolean setUnmarked(boolean flag)
    throws IfsException
{
// The old state is read before the write so it can be returned; an unset flag reports false.
boolean result = isUnmarked();

// Set the bit to true or false

AttributeValue value = AttributeValue.newAttributeValue(flag);
setAttribute(UNMARKED_ATTRIBUTE, value);

return result;
}

///////////////////////////////////////////////////////////////////////////////
/**
 *  Get the MARKED bit.
 *
 * @return state of MARKED bit
 *
 * @exception IfsException thrown on iFS error
 */

public boolean isMarked()
    throws IfsException
{
AttributeValue value = getAttribute(MARKED_ATTRIBUTE);
return (value == null ? false : value.getBoolean(m_Session));
}

///////////////////////////////////////////////////////////////////////////////
/**
 *  Set the MARKED bit.  Return the old state.
 *
 * @param flag the new state
 *
 * @return state of bit before this operation
 *
 * @exception IfsException thrown on iFS error
 */

public boolean setMarked(boolean flag)
    throws IfsException
{
boolean result = isMarked();

// Set the bit to true or false

AttributeValue value = AttributeValue.newAttributeValue(flag);
setAttribute(MARKED_ATTRIBUTE, value);

return result;
}

///////////////////////////////////////////////////////////////////////////////
/**
 *  Get the NOSELECT bit.
 *
 * @return state of NOSELECT bit
 *
 * @exception IfsException thrown on iFS error
 */

public boolean isNoSelect()
    throws IfsException
{
AttributeValue value = getAttribute(NO_SELECT_ATTRIBUTE);
return (value == null ? false : value.getBoolean(m_Session));
}

///////////////////////////////////////////////////////////////////////////////
/**
 *  Set the NOSELECT bit.  Return the old state.
 *
 * @param flag the new state
 *
 * @return state of bit before this operation
 *
 * @exception IfsException thrown on iFS error
 */

public boolean setNoSelect(boolean flag)
    throws IfsException
{
boolean result = isNoSelect();

// Set the bit to true or false

AttributeValue value = AttributeValue.newAttributeValue(flag);
setAttribute(NO_SELECT_ATTRIBUTE, value);

return result;
}

///////////////////////////////////////////////////////////////////////////////
/**
 *  Get the NOINFERIORS bit.
 *
 * @return state of NOINFERIORS bit
 *
 * @exception IfsException thrown on iFS error
 */

public boolean isNoInferior()
    throws IfsException
{
AttributeValue value = getAttribute(NO_INFERIOR_ATTRIBUTE);
return (value == null ? false : value.getBoolean(m_Session));
}

///////////////////////////////////////////////////////////////////////////////
/**
 *  Set the NOINFERIORS bit.  Return the old state.
 *
 * @param flag the new state
 *
 * @return state of bit before this operation
 *
 * @exception IfsException thrown on iFS error
 */

public boolean setNoInferior(boolean flag)
    throws IfsException
{
boolean result = isNoInferior();

// Set the bit to true or false

AttributeValue value = AttributeValue.newAttributeValue(flag);
setAttribute(NO_INFERIOR_ATTRIBUTE, value);

return result;
}

///////////////////////////////////////////////////////////////////////////////
/**
 *  This is the value that will be the Uid value for the next message placed
 *  into the mailbox.  This value is retrieved from a special property and
 *  is incremented each time it is used and updated on the iFS mailbox folder.
 *
 * @return unique long value
 *
 * @exception IfsException thrown on iFS error
 */

public long getNextUidValue()
    throws IfsException
{
AttributeValue value = getAttributeByUpperCaseName(
    NEXT_UID_ATTRIBUTE.toUpperCase());

// The NEXTUIDVALUE attribute must be present; if it is missing, value is null and this throws
// NullPointerException rather than returning 0.
return value.getLong(m_Session);
}


}
