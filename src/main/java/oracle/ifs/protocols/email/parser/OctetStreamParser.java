/*
 * Stores a document's raw content as a MailDocument without parsing it. Each parse call builds a
 * MailDocumentDefinition on the given stream and lets an optional callback replace or veto it. It
 * then creates the object through the session and reports the new object back to the callback.
 */
package oracle.ifs.protocols.email.parser;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.util.Hashtable;

import oracle.ifs.beans.Document;
import oracle.ifs.beans.LibraryObject;
import oracle.ifs.beans.LibrarySession;
import oracle.ifs.beans.parsers.Parser;
import oracle.ifs.beans.parsers.ParserCallback;
import oracle.ifs.common.IfsException;
import oracle.ifs.protocols.email.beans.MailDocument;
import oracle.ifs.protocols.email.beans.MailDocumentDefinition;

public class OctetStreamParser implements Parser {

  protected LibrarySession m_Session;

  /**
   * A null session is rejected here, but that IfsException is caught below and rethrown wrapped as
   * error 12600 with this class name.
   */
  public OctetStreamParser(LibrarySession session) throws IfsException {
    try {
      if (session == null) {
	throw new IfsException(19001, new Object[]{"{IFS-19001-0-10}"});
      } else {
	m_Session = session;
      } 
    } catch (Exception e) {
      throw new IfsException(12600,
			     new Object[] { getClass().getName() }, e);
    }
  }

  public LibraryObject parse(Document doc, ParserCallback callback,
			     Hashtable options) throws IfsException  {
    return parse(doc.getContentStream(), callback, options);
  }


  public LibraryObject parse(InputStream stream, ParserCallback callback,
			     Hashtable options)  throws IfsException {
    BufferedInputStream bis;
    MailDocument doc = null;
     
    try {   
      if (stream instanceof BufferedInputStream) {
	  bis = (BufferedInputStream)stream;
      } else {
	bis = new BufferedInputStream(stream);
      }
	
      MailDocumentDefinition def = new MailDocumentDefinition(m_Session);
      def.setContentStream(stream);
      
      if (callback != null) {
	// preOperation may return a different definition, or null to skip creation, in which case
	// parse returns null and postOperation is not called.
	def = (MailDocumentDefinition) callback.preOperation(null, def);
      } 
      
      if (def != null) {
	doc = (MailDocument) m_Session.createPublicObject(def);
      } 
      
      if (doc != null && callback != null) {
	callback.postOperation(doc);
      }	
    }
    catch (Exception e) {
	// Any failure, including one from the callback or the session, is rethrown as IfsException
	// 12601 wrapping the cause.
	throw new IfsException(12601,
			       e);
    }
    return doc;
  }

  public LibraryObject parse(Reader reader, ParserCallback callback,
			     Hashtable options) throws IfsException {
    return null;
  }

}
