/* Stand-in for the host's folder of the "ifs" store: a repository folder below the user's mail folder; its RFC822MESSAGE items are its messages. */
package oracle.ifs.adk.mail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.FolderNotFoundException;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.MethodNotSupportedException;

import oracle.ifs.beans.FolderDefinition;
import oracle.ifs.beans.FolderPathResolver;
import oracle.ifs.beans.LibraryObject;
import oracle.ifs.beans.LibraryObjectDefinition;
import oracle.ifs.beans.PublicObject;
import oracle.ifs.beans.parsers.ParserCallback;
import oracle.ifs.common.IfsException;
import oracle.ifs.protocols.email.beans.Rfc822Message;
import oracle.ifs.protocols.email.parser.RFC822Parser;

class IfsFolder extends Folder
{
  private final IfsStore m_Store;
  private final String m_Path;
  private Vector<IfsMimeMessage> m_Messages;

  IfsFolder(IfsStore store, String path)
  {
    super(store);
    m_Store = store;
    m_Path = path;
  }

  /** The repository folder; FolderNotFoundException when there is none. */
  private oracle.ifs.beans.Folder folder() throws MessagingException
  {
    try
    {
      FolderPathResolver resolver = new FolderPathResolver(m_Store.m_Session);
      resolver.setCurrentDirectory((oracle.ifs.beans.Folder) IfsStore.profileOf(m_Store.m_Session)
          .getAttribute("MAILDIRECTORYLOCATION").getPublicObject(m_Store.m_Session));
      return (oracle.ifs.beans.Folder) resolver.findPublicObjectByPath(m_Path.length() == 0 ? "." : m_Path);
    }
    catch (IfsException e)
    {
      throw new FolderNotFoundException(this, e.getMessage());
    }
  }

  public String getName() { return m_Path.substring(m_Path.lastIndexOf('/') + 1); }

  public String getFullName() { return m_Path; }

  public Folder getParent() { return m_Store.getFolder(m_Path.substring(0, Math.max(0, m_Path.lastIndexOf('/')))); }

  public boolean exists() throws MessagingException
  {
    try
    {
      folder();
      return true;
    }
    catch (FolderNotFoundException e)
    {
      return false;
    }
  }

  /** The subfolders (messages stored as folders left out); the pattern is not used. */
  public Folder[] list(String pattern) throws MessagingException
  {
    try
    {
      Vector<Folder> result = new Vector<Folder>();
      PublicObject[] items = folder().getItems();
      for (int i = 0; i < items.length; i++)
      {
        if (items[i] instanceof oracle.ifs.beans.Folder && !(items[i] instanceof oracle.ifs.protocols.email.beans.Message))
          result.addElement(getFolder(items[i].getName()));
      }
      return result.toArray(new Folder[0]);
    }
    catch (IfsException e) { throw IfsStore.error(e); }
  }

  public char getSeparator() { return '/'; }

  public int getType() { return HOLDS_FOLDERS | HOLDS_MESSAGES; }

  /** Makes the folder in its parent; false, making nothing, when it exists. */
  public boolean create(int type) throws MessagingException
  {
    if (exists()) return false;
    try
    {
      FolderDefinition def = new FolderDefinition(m_Store.m_Session);
      def.setName(getName());
      def.setAddToFolderOption(((IfsFolder) getParent()).folder());
      m_Store.m_Session.createPublicObject(def);
      return true;
    }
    catch (IfsException e) { throw IfsStore.error(e); }
  }

  public boolean hasNewMessages() { return false; }

  public Folder getFolder(String name) { return m_Store.getFolder(m_Path.length() == 0 ? name : m_Path + "/" + name); }

  public boolean delete(boolean recurse) throws MessagingException { throw new MethodNotSupportedException(); }

  public boolean renameTo(Folder f) throws MessagingException { throw new MethodNotSupportedException(); }

  /** Reads the folder's messages. */
  public void open(int mode) throws MessagingException
  {
    // JavaMail's Folder.open throws IllegalStateException on a folder that is already open. This
    // stub does not check, and instead rereads the items and numbers the messages again from 1.
    try
    {
      m_Messages = new Vector<IfsMimeMessage>();
      PublicObject[] items = folder().getItems();
      for (int i = 0; i < items.length; i++)
      {
        if (items[i] instanceof Rfc822Message)
          m_Messages.addElement(new IfsMimeMessage(this, m_Messages.size() + 1, (Rfc822Message) items[i]));
      }
      this.mode = mode;
    }
    catch (IfsException e) { throw IfsStore.error(e); }
  }

  public void close(boolean expunge) throws MessagingException
  {
    if (expunge) expunge();
    m_Messages = null;
  }

  public boolean isOpen() { return m_Messages != null; }

  public Flags getPermanentFlags() { return new Flags(); }

  /**
   * On a closed folder this stub throws NullPointerException, while JavaMail allows
   * getMessageCount on a closed folder.
   */
  public int getMessageCount() { return m_Messages.size(); }

  public Message getMessage(int number) { return m_Messages.elementAt(number - 1); }

  /** Files each message in the folder through the RFC822 parser. */
  public void appendMessages(Message[] messages) throws MessagingException
  {
    try
    {
      final oracle.ifs.beans.Folder folder = folder();
      for (int i = 0; i < messages.length; i++)
      {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        messages[i].writeTo(bytes);
        new RFC822Parser(m_Store.m_Session).parse(new ByteArrayInputStream(bytes.toByteArray()), new Filer(folder), null);
      }
    }
    catch (Exception e) { throw IfsStore.error(e); }
  }

  /** Removes the messages flagged DELETED from the repository and numbers the others anew. */
  public Message[] expunge() throws MessagingException
  {
    try
    {
      Vector<Message> removed = new Vector<Message>();
      for (int i = m_Messages.size() - 1; i >= 0; i--)
      {
        IfsMimeMessage m = m_Messages.elementAt(i);
        if (m.isSet(Flags.Flag.DELETED))
        {
          m.m_Item.free();
          m.expunged();
          removed.insertElementAt(m_Messages.remove(i), 0);
        }
      }
      for (int i = 0; i < m_Messages.size(); i++) m_Messages.elementAt(i).number(i + 1);
      return removed.toArray(new Message[0]);
    }
    catch (IfsException e) { throw IfsStore.error(e); }
  }

  /** Files what the parser makes in the folder. */
  static class Filer implements ParserCallback
  {
    private final oracle.ifs.beans.Folder m_Folder;

    Filer(oracle.ifs.beans.Folder folder) { m_Folder = folder; }

    public LibraryObjectDefinition preOperation(LibraryObject object, LibraryObjectDefinition def) { return def; }

    public void postOperation(LibraryObject object) throws IfsException { m_Folder.addItem((PublicObject) object); }

    public void signalException(IfsException e) throws IfsException { throw e; }
  }
}
