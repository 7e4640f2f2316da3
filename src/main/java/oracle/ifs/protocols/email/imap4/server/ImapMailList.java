package oracle.ifs.protocols.email.imap4.server;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Vector;

import oracle.ifs.beans.LibrarySession;
import oracle.ifs.common.IfsException;

// Messages are kept in ascending UID order.
public class ImapMailList extends Vector implements Cloneable, ImapConstants{

  private boolean DEBUG = false;
  void printDebug(String s)     {  imap_.log(6,"[ImapMailList] " + s);  }
  
    // ID Number Field
  private static int unique = 0;            // A unique class ID Number
  private int idNumber = unique++;          // This object's ID Number

  private Imap imap_;
  
  public ImapMailList(Imap imap)
  {
    super();
    imap_ = imap;
    
    // set DEBUG flag
    if(imap_.isLogged(6)) DEBUG = true;
  }
  
  // Insert the given message into the Mailbox Information structure
  public void addMessage(ImapMessage message)
  {
    // Inserts so UIDs stay ascending. A message whose UID is already listed is not added, and its
    // reference count is left unchanged. Example: with UIDs 3, 5, 9 and a new 6, the search
    // narrows to position 2, giving 3, 5, 6, 9.
    int lbound = 0;
    int ubound;
    int mid;
    int index = -1;
    int count = size();
    ImapMessage curMessage;
    ImapMessage firstMsg;
    int position = -1;

    if (DEBUG) printDebug("addMessage: messageUID=" + message.uid_);
    
    ubound = count;

    if(count == 0) {
      position = 0;
    } else {
      firstMsg = (ImapMessage) elementAt(0);

      // Handle this very common case directly
      if (message.uid_ < firstMsg.uid_) {
          position = 0;
      }
      else {

        if ((count == 1) && (message.uid_ > firstMsg.uid_)) {
            position = 1;
        }
        else{
          // Check for top of list
          ImapMessage lastMsg = (ImapMessage) elementAt(count - 1);
          if (message.uid_ > lastMsg.uid_) {
              position = count;
          }
          else {
              // Binary search for position to insert
              do {
                  mid = (ubound + lbound) / 2;
                  index = mid;
                  curMessage = (ImapMessage) elementAt(mid);
                  
                  if (DEBUG) printDebug("curMessage.uid=" + curMessage.uid_);
                  
                  // A match sets both bounds to -1, so their difference is 0 and the loop ends.
                  if (curMessage.uid_ == message.uid_){
                      position = -1;
                      ubound = position;
                      lbound = position;
                  }
                  else if (curMessage.uid_ > message.uid_) {
                      position = mid;
                      ubound = index;
                  }
                  else {
                      position = ubound;
                      lbound = index;
                  }
              } while ((ubound - lbound) > 1);
          
              // The first element is never compared in the search loop
              if (index == 1 && firstMsg.uid_ == message.uid_) {
                  position = -1;          
              }
          }
        }
      }
    }    
    if (DEBUG) printDebug("index=" + index + " == position=" + position);
  
    // The count rises once for each list that holds the message; removeMessage lowers it again.
    if (position >= 0) {
      if (DEBUG) printDebug("insert message at position " + position);
      insertElementAt(message, position);  
      message.refCount_++;
      if (DEBUG) printDebug("increment refCount to " + message.refCount_);
    }    
  }

  // Remove the given message from the Mailbox Information Structure
  public void removeMessage(ImapMessage message, LibrarySession session)
  throws IfsException, IOException, ClassNotFoundException, Exception, SQLException
  {
    // The count is lowered whether or not removeElement found the message, and lowering it may
    // checkpoint or expunge the message.
    removeElement(message);
    message.decrementRefCount(session);
  }

  // Destroy this mailbox info, and all its children
  public void destroy(LibrarySession session)
  throws IfsException, SQLException, ClassNotFoundException, Exception, IOException
  {
    // Always removes from the front. If a removal throws, the remaining messages stay in the list.
    while(size() != 0) {  
      ImapMessage message = (ImapMessage) firstElement();
      removeMessage(message, session);
    }
  }

  // Obtain a new list holding the same messages
  public Object clone() 
  {
    // The new list shares the same message objects and raises each one's count. The source is
    // sorted, so every add after the first lands at the end.
    ImapMailList result = new ImapMailList(imap_);

    Enumeration e = elements();
    while(e.hasMoreElements()) {
      result.addMessage((ImapMessage)e.nextElement());
    }
    return(result);
  }
  
  protected long lastUid()
  {
    ImapMessage lastMessage;
    long result;

    // An empty list reports 0. Otherwise the last element holds the highest UID.
    if (isEmpty()) {
      result = 0;
    } else {
      lastMessage = (ImapMessage) lastElement();
      result = lastMessage.getUid();
      
      if (DEBUG) printDebug("last uid = " + result);
    }
    return(result);
  }

}
