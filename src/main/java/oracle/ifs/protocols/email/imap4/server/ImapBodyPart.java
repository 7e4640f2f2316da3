package oracle.ifs.protocols.email.imap4.server;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import oracle.ifs.protocols.email.beans.BodyPart;
import oracle.ifs.protocols.email.nls.ImapEncodedWord;

/** This class represents one body part in a chain of nested body parts in a MIME document. The
  * body parts are linked together as a complex tree structure--in this manner a message can store
  * all of the MIME attachments and references.
  * @see IETF RFC 2060
  */
class ImapBodyPart implements Cloneable, ImapConstants {
    private boolean DEBUG = false;
    void printDebug(String debug) {
	imap_.log(6,"[ImapBodyPart] "+debug);
    }

    ImapTokenize subParts_;
    String mimeType_;
    String mimeSubtype_;
    ImapTokenize mimeTypeParams_;
    Dictionary headers_;
    String contentID_;
    String contentDescription_;
    String contentTransferEncoding_;
    ImapTokenize contentDisposition_;
    long byteCount_;
    long lineCount_;
    BodyPart bp_;
    BodyPart msgBp_; // Also return envelope data.
    Imap imap_;
    boolean bExtension_; //rfc2060
    private static int CHUNK_SIZE = 4096;

    /**
     * bp is one node of the composite tree.
     * bExtension tells whether extension data is to be returned.
     */
    ImapBodyPart(BodyPart bp, boolean bExtension, Imap imap) {
	imap_ = imap;

	String fieldName = null;
	String fieldValue = null;
	String format = null;
	
	if (imap_.isLogged(6)) DEBUG = true;

	bp_ = bp;

	bExtension_ = bExtension;
	if (DEBUG) printDebug("Instantiating ImapBodyPart ");

	// get MIME type and subtype:
	mimeType_ = null;
	mimeSubtype_ = null;
	format = bp.getContentType();
	if (format != null && format.length() > 0) {
	    int slashIndex = format.indexOf('/');
	    // A value without '/' becomes the whole type and leaves the subtype null. For example,
	    // "text/html" gives type "text" and subtype "html".
	    mimeType_ = (slashIndex < 0) ? format :
		format.substring(0,slashIndex);
	    mimeSubtype_ = (slashIndex < 0) ? null:
		format.substring(slashIndex+1);
	} else {
	    // A missing or empty content type is reported as TEXT/PLAIN.
	    mimeType_ = "TEXT";
	    mimeSubtype_ = "PLAIN";
	}

	// headers
	// Get all contentType parameters:
	headers_ = bp.getHeaderDictionary();
	
	if (DEBUG) {
	    for (Enumeration e=headers_.keys();e.hasMoreElements();) {
		fieldName = (String)e.nextElement();
		fieldValue = (String)headers_.get(fieldName);
		printDebug("IMAPBODYPART.HEADER--"+fieldName+":"+fieldValue);
	    }
	}

	contentID_ = HeaderUtil.getHeaderField(headers_,
					       "Content-Id",true);
	contentDescription_ = HeaderUtil.getHeaderField(headers_,
				 "Content-Description",true);
	contentDescription_ = ImapEncodedWord.encode(contentDescription_);
	
	contentTransferEncoding_ = bp.getEncoding();
	if (contentTransferEncoding_ != null) {
	    // Multipart parts keep their encoding as given. For other parts "binary" is reported as
	    // BASE64 and "8bit" as QUOTED-PRINTABLE, and any other value passes through unchanged.
	    if (!mimeType_.equalsIgnoreCase("multipart")) {
		if (contentTransferEncoding_.equalsIgnoreCase("binary")) {
		    contentTransferEncoding_ = "BASE64";
		} else if (contentTransferEncoding_.equalsIgnoreCase("8bit")) {
		    contentTransferEncoding_ = "QUOTED-PRINTABLE";
		}
	    }

	} else {
	    // A body part with no encoding is reported as 7BIT.
	    contentTransferEncoding_ = "7BIT";
	}
	    
	byteCount_ = bp.getByteCount();
	lineCount_ = bp.getLineCount();

	// Get all contentType parameters:
	String temp = HeaderUtil.getHeaderField(headers_,
					    "Content-Type",true);
	if (DEBUG) printDebug("contenttypefield="+temp);
	mimeTypeParams_ = new ImapTokenize();

	if (temp != null) {
	    temp = HeaderUtil.parseParams(temp,mimeTypeParams_);
	}
	
	if (mimeTypeParams_.size() != 0) {
	    // encode:
	    for (int i=0;i<mimeTypeParams_.size()-1;i++) {
		temp = ImapEncodedWord.encode((String)mimeTypeParams_.elementAt(i+1));
		if (DEBUG) printDebug("param"+(i+1)+"="+temp);
		mimeTypeParams_.setElementAt(temp,i+1);
	    }
	} else if (mimeType_ != null && mimeType_.equalsIgnoreCase("text")) {
	    // A text part with no Content-Type parameters gets CHARSET US-ASCII. Any other part
	    // without parameters gets null for the parameter field.
	    mimeTypeParams_.addElement("CHARSET");
	    mimeTypeParams_.addElement("US-ASCII");
	}else 
	    mimeTypeParams_ = null;

	// Get the Content-Disposition:
	contentDisposition_ = null;
	temp = HeaderUtil.getHeaderField(headers_,
			     "Content-Disposition",true); //rfc2183
	//the format of the field temp:
	//disposition-type=INLINE,ATTACHMENT or FIELD-NAME
	//parameters= [ ";" (parm name "=" value) ]
	if (DEBUG) printDebug("content-disposition-field="+temp);
	
	if (temp != null) {
	    // The first token, split on ';' or whitespace, is the disposition type. For example,
	    // "attachment; filename=a.txt" gives "attachment".
	    StringTokenizer st = new StringTokenizer(temp,"; \t\r\n\f");
	    String contentDisposition = st.hasMoreTokens() ? st.nextToken() : null;
	    // now get the params:
	    if (contentDisposition != null) {
		ImapTokenize contentDispositionParams =
		    new ImapTokenize();
		temp = HeaderUtil.parseParams(temp,contentDispositionParams);
		if (contentDispositionParams.size() != 0) {
		    // encode:
		    for (int i=0;i<contentDispositionParams.size()-1;i++) {
			temp = 
			    ImapEncodedWord.encode((String)contentDispositionParams.elementAt(i+1));
			if (DEBUG) printDebug("contentDispositionParam "+
					      (i+1)+"="+temp);
			contentDispositionParams.setElementAt(temp,i+1);
		    }
		} else
		    contentDispositionParams = null;
		
		// Create the ImapTokenize to return to the client:
		contentDisposition_ = new ImapTokenize();
		// contentDisposition_ is a two-element list: the type, then the encoded parameter list, or
		// null when no parameters were parsed.
		contentDisposition_.addElement(contentDisposition);
		contentDisposition_.addElement(contentDispositionParams);
	
	    }
	}

	if (DEBUG) printDebug("format="+format);
	if (DEBUG) printDebug("bodyId="+contentID_);
	if (DEBUG) printDebug("bodyDescription="+contentDescription_);
	if (DEBUG) printDebug("contentTransferEncoding="+contentTransferEncoding_);
	if (DEBUG) printDebug("byteCount="+byteCount_);
	if (DEBUG) printDebug("lineCount="+lineCount_);

	// Now get any sub-body parts
	if (mimeType_.equalsIgnoreCase("MULTIPART")) {
	    if (DEBUG) printDebug("getting subParts");
	    subParts_ = getSubPartList();
	} else if (mimeType_.equalsIgnoreCase("MESSAGE") && 
		   "RFC822".equalsIgnoreCase(mimeSubtype_)){

	    Vector list = bp_.getSubParts();
	    // The first sub-part of a message/rfc822 part is the encapsulated message, kept for the
	    // envelope. The sub-part vector must not be empty here.
	    msgBp_ = (BodyPart)list.elementAt(0);
	    subParts_ = getSubPartList();
	} else {
	    subParts_ = null;
	}
	    
    }

    /** Returns a list of ImapBodyPart objects representing the multiple sub-bodyparts of this content.
      *  @return ImapBodyPart objects vector
      */
    protected ImapTokenize getSubPartList() {
	ImapTokenize result = new ImapTokenize();

	ImapBodyPart curibp = null;
	BodyPart curbp = null;
	
	// Compose the multipart contents of the list:
	Vector subpart = bp_.getSubParts();
	// for rfc822 content, we need to fake one more level of depth...
	if (mimeType_.equalsIgnoreCase("MESSAGE") && mimeSubtype_.equalsIgnoreCase("RFC822")) {
	    curbp = (BodyPart)subpart.elementAt(0);
	    subpart = curbp.getSubParts();
	}

	// The result is empty, never null, when there are no sub-parts.
	if (subpart !=null && subpart.size() > 0) {
	    for (int i=0;i<subpart.size();i++) {
		curbp = (BodyPart)subpart.elementAt(i);
		curibp = new ImapBodyPart(curbp,bExtension_,imap_);
		result.addElement(curibp);
	    }
	    return result;
	} else {
		return result;
	}
    }

    /** Returns an ImapTokenize object which represents this complete body message part and
      * all sub-parts in terms of their complex structure as described in the IMAP4 protocol.
      * @return Returns an ImapTokenize object
      */
    protected ImapTokenize getStructure() {
	ImapTokenize result = new ImapTokenize();
	ImapTokenize curit = null;
	ImapBodyPart imsg = null;
	Enumeration e;

	if (DEBUG) printDebug("getStructure");
	if (DEBUG) printDebug("getStructure-mimeType_="+mimeType_);
	if (DEBUG) printDebug("getStructure-mimeSubtype_="+mimeSubtype_);

	if (mimeType_.equalsIgnoreCase("MULTIPART")) {
	    if (DEBUG) printDebug("subParts.size="+subParts_.size());
	    for (e=subParts_.elements();e.hasMoreElements();){
		Object curObj = e.nextElement();
		if (curObj instanceof ImapBodyPart) {
		    ImapBodyPart elem = (ImapBodyPart)curObj;
		    // Nested multipart children are expanded into their own structure lists. Leaf children
		    // are added as ImapBodyPart objects.
		    if (elem.mimeType_.equalsIgnoreCase("MULTIPART")) {
			// Process another nested level...
			curit = elem.getStructure();
			result.addElement(curit);
		    } else { // Content is single level...
			result.addElement(elem);
		    }
		} else { //must be an imaptokenize
		    result.addElement(curObj);
		}
	    }

	    // Now perform similar processing for the Encapsulating body part
	    result.addElement(mimeSubtype_);
	    // Multipart extension data follows the subtype in this order: parameters, disposition,
	    // then null.
	    if (bExtension_) { //for extension rfc2060,rfc2183
		result.addElement(mimeTypeParams_);//b.3 body-fld-param
		result.addElement(contentDisposition_);//b.10 ext body-fld-dsp
		result.addElement(null);
	    }
	} else { // This is a leaf level, no sub bodies.
	    result.addElement(mimeType_);
	    result.addElement(mimeSubtype_);
	    result.addElement(mimeTypeParams_);
	    result.addElement(contentID_);
	    result.addElement(contentDescription_);
	    result.addElement(contentTransferEncoding_);
	    result.addElement(new Long(byteCount_));
	    // Only TEXT leaves carry a line count here. MESSAGE/RFC822 adds the envelope, the inner
	    // body structure and then a line count.
	    if (mimeType_.equalsIgnoreCase("TEXT")) {
		result.addElement(new Long(lineCount_));
		
	    } else if (mimeType_.equalsIgnoreCase("MESSAGE") &&
		     "RFC822".equalsIgnoreCase(mimeSubtype_)) {
		
		ImapTokenize list = null;
		ImapTokenize envelope = HeaderUtil.getEnvelope(msgBp_);

		result.addElement(envelope);
		
		//the second param for the encapsulating bodyparts of rfc822-mime-s
		// It can be one of these:
		// * One part for MIME types other than "message/rfc822".
		// * A list for encapsulated message/rfc822 parts.
		//rfc3501 format keeps similar to that of the multiparts format
		//
		imsg = new ImapBodyPart(msgBp_,bExtension_,imap_);
		// subParts_ already holds the encapsulated message's children, so the list starts from
		// them and then adds the message's subtype, parameters, disposition and null.
		if (imsg.mimeType_.equalsIgnoreCase("multipart")) {
		    list = (ImapTokenize)subParts_.clone();
		    list.addElement(imsg.mimeSubtype_);
		    list.addElement(imsg.mimeTypeParams_);
		    list.addElement(imsg.contentDisposition_);
		    list.addElement(null);
		    result.addElement(list);
		} else {
		    list = new ImapTokenize();
		    list.addElement(imsg.mimeType_);
		    list.addElement(imsg.mimeSubtype_);
		    list.addElement(imsg.mimeTypeParams_);
		    // The Content-ID position of the encapsulated leaf is sent as null.
		    list.addElement(null);
		    list.addElement(imsg.contentDescription_);
		    list.addElement(imsg.contentTransferEncoding_);
		    list.addElement(new Long(imsg.byteCount_));
		    
		    if (imsg.mimeType_.equalsIgnoreCase("TEXT")) {
			list.addElement(new Long(imsg.lineCount_));

		    }
		    if (bExtension_) {
			list.addElement(null); //b.7 md5
			list.addElement(imsg.contentDisposition_);
			list.addElement(null); //b.9 lang
		    }
		    result.addElement(list);
		}
		// The line count of the encapsulated message comes after its body structure.
		result.addElement(new Long(imsg.lineCount_));
	    }
	    if (bExtension_) {//for rfc2060
	        // The order md5, disposition, language is positional and must stay.
	        result.addElement(null); //b.7 md5
		result.addElement(contentDisposition_);//b.10 ext body-fld-dsp
		result.addElement(null);
	    }

	}

	return result;
    }
}
