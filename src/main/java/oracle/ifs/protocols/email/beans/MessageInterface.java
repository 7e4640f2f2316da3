/*
 * Declares the address lists and basic object methods of a mail message, so callers can read
 * sender, from, to, cc and bcc addresses without depending on Message itself.
 */
package oracle.ifs.protocols.email.beans;

import oracle.ifs.common.IfsException;

public interface MessageInterface {
   public abstract String[] getSenderList() throws IfsException;
   public abstract String[] getFromList() throws IfsException;
   public abstract String[] getToList() throws IfsException;
   public abstract String[] getCcList() throws IfsException;
   public abstract String[] getBccList() throws IfsException;
   //---- Object interface
   public abstract Long getId() throws IfsException;
   public abstract String getName() throws IfsException;
   public abstract void free() throws IfsException;
}
