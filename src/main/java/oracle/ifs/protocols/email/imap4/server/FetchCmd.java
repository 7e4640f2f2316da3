/*
 * Answers the IMAP FETCH command: the constructor takes the message-set string and the data items
 * from the parsed command. doCmd, in the selected state only, resolves the set and builds and
 * sends one untagged "* n FETCH (...)" response per message. doFetch walks the data items, maps
 * each name through dataHash_ to a code and dispatches to a fetch helper. Each helper appends a
 * name token and its value (string, Long, nested ImapTokenize or InputStream) to the shared result
 * list. BODY and BODY.PEEK consume the section list and optional <offset.size> that follow them.
 * Non-peek body and RFC822 fetches can set \Seen and checkpoint the message.
 */
package oracle.ifs.protocols.email.imap4.server;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import oracle.ifs.beans.LibrarySession;
import oracle.ifs.common.IfsException;
import oracle.ifs.protocols.email.beans.BodyPart;
import oracle.ifs.protocols.email.beans.Rfc822Message;
import oracle.ifs.protocols.email.nls.ImapEncodedWord;
import oracle.ifs.protocols.email.parser.ParserAddressList;

/**
 * One instance serves one FETCH request. Fields set by the constructor are read later by doCmd.
 * gotUid_ and imap_ are filled while the command runs.
 */
class FetchCmd extends ImapCommand implements ImapConstants
{
    /**
     * Switched on by doCmd when the server log is at level 6, the same level printDebug writes at,
     * so debug strings are only built when they would be logged.
     */
    private boolean DEBUG = false;
    /**
     * Element 2 of the parsed command vector, e.g. "1:5". It stays null when the command is too
     * short, and doCmd then rejects the command with IfsException 74012.
     */
    private String msgSetString_;
    /**
     * Holds the data item names in request order. For BODY and BODY.PEEK, the entries after the
     * name are the section list (an ImapTokenize) and, optionally, a partial string starting with
     * '<'.
     */
    private Vector dataItems_;
    /**
     * Keeps the UID to at most one occurrence per message, whether it is implied by UID FETCH or
     * also asked for by name. doFetch resets it for each message.
     */
    private boolean gotUid_;
    private Imap imap_;

    /**
     * Keys are upper-case item names. doFetch upper-cases each request item before the lookup, so
     * matching ignores case. A name not in the table gives null, which becomes NONESUCH.
     */
    static Hashtable dataHash_ = new Hashtable();
    /**
     * Maps the non-numeric tail of a BODY section, such as "HEADER.FIELDS", to the codes below. An
     * unknown tail maps to null and is treated as 0.
     */
    static Hashtable bodyPartNameHash_;

    /**
     * Reserved for unknown item names. No key in dataHash_ maps to 0, so NONESUCH always reaches
     * the default branch of doFetch.
     */
    static final int NONESUCH = 0;

    static final int ALL = 1;
    static final int BODY = 2;
    static final int BODY_PEEK = 3;
    static final int BODYSTRUCTURE = 4;
    static final int ENVELOPE = 5;
    static final int FAST = 6;
    static final int FLAGS = 7;
    static final int FULL = 8;
    static final int INTERNALDATE = 9;
    static final int RFC822 = 10;
    static final int RFC822HEADER = 11;
    static final int RFC822SIZE = 12;
    static final int RFC822TEXT = 13;
    static final int UID = 14;

    /**
     * Second, separate numbering used only for section text specifiers. Its values overlap the
     * item codes above but are never compared with them.
     */
    static final int HEADER = 1;
    static final int HEADER_FIELDS = 2;
    static final int HEADER_FIELDS_NOT = 3;
    static final int TEXT = 4;
    static final int MIME = 5;

    /**
     * Upper bound in bytes for each read in getBodyPartial. It also sizes the reusable buffer
     * there.
     */
    private final int CHUNK_SIZE = 4*1024;

    /**
     * Fills both lookup tables once, when the class loads, before any command can use them.
     */
    static
    {
        dataHash_.put("ALL",  new Integer(ALL));
        dataHash_.put("BODY",  new Integer(BODY));
        dataHash_.put("BODY.PEEK",  new Integer(BODY_PEEK));
        dataHash_.put("BODYSTRUCTURE",  new Integer(BODYSTRUCTURE));
        dataHash_.put("ENVELOPE",  new Integer(ENVELOPE));
        dataHash_.put("FAST",  new Integer(FAST));
        dataHash_.put("FLAGS",  new Integer(FLAGS));
        dataHash_.put("FULL",  new Integer(FULL));
        dataHash_.put("INTERNALDATE",  new Integer(INTERNALDATE));
        dataHash_.put("RFC822",  new Integer(RFC822));
        dataHash_.put("RFC822.HEADER",  new Integer(RFC822HEADER));
        dataHash_.put("RFC822.SIZE",  new Integer(RFC822SIZE));
        dataHash_.put("RFC822.TEXT",  new Integer(RFC822TEXT));
        dataHash_.put("UID",  new Integer(UID));

        bodyPartNameHash_ = new Hashtable();
        bodyPartNameHash_.put("HEADER",  new Integer(HEADER));
        bodyPartNameHash_.put("HEADER.FIELDS",  new Integer(HEADER_FIELDS));
        bodyPartNameHash_.put("HEADER.FIELDS.NOT",  new Integer(HEADER_FIELDS_NOT));
        bodyPartNameHash_.put("TEXT",  new Integer(TEXT));
        bodyPartNameHash_.put("MIME",  new Integer(MIME));
    }


    /**
     * Needs imap_, which doCmd sets, so this may only be called once doCmd has started.
     */
    void printDebug(String text)
    {
        imap_.log(6, "[FetchCmd] " + text);
    }

    /**
     * Element 3 is either the parenthesized item list, already a Vector, or a single item name. In
     * the single-name case, elements 4 and 5 are also copied so that an unparenthesized BODY keeps
     * its section list and partial. Any other type leaves dataItems_ null, which doCmd rejects.
     */
    FetchCmd(Vector buf)
    {
        msgSetString_ = buf.size() > 2 ? (String) buf.elementAt(2) : null;
        Object dataObject = buf.size() > 3 ? buf.elementAt(3) : null;
        dataItems_ = null;
        if (dataObject instanceof Vector)
        {
            dataItems_ = (Vector) dataObject;
        }
        else
        {
            if (dataObject instanceof String)
            {
                dataItems_ = new Vector();
                dataItems_.addElement(dataObject);
                if (buf.size() > 4)
                    dataItems_.addElement(buf.elementAt(4));
                if (buf.size() > 5)
                    dataItems_.addElement(buf.elementAt(5));
            }
        }
    }

    /**
     * Answers BODY[section]<partial>. Section element 0 is the section text; element 1, used only
     * by HEADER.FIELDS, is the field-name list. The section is split into numeric part numbers and
     * a text specifier, the body part is located, and a "BODY[...]" token is added followed by a
     * stream, a string or an empty literal. IfsExceptions raised while locating or reading the
     * part are caught at the end and logged only when DEBUG is on, so they do not fail the FETCH.
     */
    private void fetchBody(ImapMessage message, ImapTokenize result, Vector section, String partial, boolean setSeen) throws SQLException, IfsException, IOException
    {
        boolean done = false;
        String sectionString = null;
        String partialString = null;// string of <><>
        BodyPart curBodyPart = null;
        Integer offset = null;
        Integer size = null;
        String resultStr = null;
        String digitSpecifier = null;
        String textSpecifier = null;// TEXT HEADER MIME
        InputStream bpis = null;

        if (DEBUG) printDebug("Entered fetchBody with setSeen=" + setSeen);
        // When this fetch marks the message read, \Seen is stored through checkpoint. A FLAGS
        // (\Seen) pair is then put ahead of the body so the client learns of the change in the
        // same response. A message that is already seen adds nothing here.
        if (setSeen && !message.getFlagSeen())
        {
            message.setFlagSeen(true);
            message.checkpoint();
            result.addElement(new ImapToken("FLAGS"));
            ImapTokenize flagsList = new ImapTokenize();
            flagsList.addElement(new ImapToken("\\Seen"));
            result.addElement(flagsList);
        }

        // partial has the form <offset.size>. The brackets are cut off and the rest is split at
        // the first dot, e.g. "<100.50>" gives offset 100 and size 50. A string shorter than 2
        // characters, no dot, a leading dot or non-numeric parts raise NumberFormatException,
        // which doCmd turns into IfsException 74012.
        if (partial != null)
        {
            partialString = partial;
            if (DEBUG) printDebug("partialString=" + partialString);
            if (partialString.length() < 2)
                throw new NumberFormatException(partial);
            // first extract the < >
            partialString = partialString.substring( 1);
            partialString = partialString.substring( 0, partialString.length() - 1);

            // Now extract offset size and immediatly convert to Integers
            int dot = partialString.indexOf( ".");
            if (dot > 0)
            {
                String temp;
                temp = partialString.substring( 0, dot);
                offset = new Integer( temp);              // <xxx.yyy> get xxx
                temp = partialString.substring( dot + 1);
                size = new Integer( temp);                // <xxx.yyy> get yyy
            }
            if (offset == null || size == null)
                throw new NumberFormatException(partial);
            if (DEBUG) printDebug(
                "offset=" + offset.intValue() + " == size=" + size.intValue());
        }

        // first get BODY[xxx]
        String temp;
        // Only element 0 is upper-cased. This upper-case form is both parsed and echoed back
        // inside the BODY[...] response name.
        temp = (String) section.elementAt(0);
        sectionString = temp.toUpperCase();
        if (DEBUG) printDebug("sectionString=" + sectionString);

        // now dig through the sectionString creating the digit specifier as long as we get digits
        // and creating the textSpecifier when done with numbers or nothing
        StringTokenizer st = new StringTokenizer( sectionString, ".");
        String curToken;
        Integer position;
        // Each dot-separated token that parses as an integer joins digitSpecifier; any other token
        // joins textSpecifier. For example, "1.2.HEADER.FIELDS" gives digitSpecifier "1.2" and
        // textSpecifier "HEADER.FIELDS".
        while (st.hasMoreTokens() && !done)
        {
            curToken = st.nextToken();
            if (DEBUG) printDebug("curToken=" + curToken);
            try
            {
                position = new Integer( curToken);
                if (DEBUG) printDebug(
                    "position=" + position.intValue());
                if (digitSpecifier == null)
                    digitSpecifier = curToken;
                else
                    digitSpecifier += "." + curToken;
            }
            catch (NumberFormatException e)
            {
                if (textSpecifier == null)
                    textSpecifier = curToken;
                else
                    textSpecifier += "." + curToken;
            }
        }
        if (DEBUG) printDebug(
            "digitSpecifier=" + digitSpecifier + "  textSpecifier=" + textSpecifier);

        // With no part numbers the root part of the message is used. With part numbers the part is
        // looked up as the digits plus ".MIME", e.g. "2.MIME" for section "2.HEADER".
        try
        {
            // start with either the root or the multipart/..
            if ( digitSpecifier == null)
                // go for the root of this message.
                curBodyPart = ((Rfc822Message) message.msgObj_).getBodyPart();
            else
                // b/c we have the digits go after this one.
                curBodyPart = ((Rfc822Message) message.msgObj_).getBodyPart( digitSpecifier + ".MIME");

            // A section with no text specifier, such as BODY[1.2], returns the body stream of the
            // located part. With a partial, the requested range is read into a string instead, and
            // the response name carries only the origin octet, e.g. BODY[1]<100>.
            if ( textSpecifier == null)
            {
                // no text specifier means we are after the entirity of this part
                bpis = curBodyPart.getBodyStream();
                if (partial != null)
                {
                    resultStr = getBodyPartial( bpis, offset, size);

                    // important that BODY[]<xxx> return with <origin octet>
                    temp = "<" + offset.intValue() + ">";
                    result.addElement(new ImapToken(
                        "BODY[" + sectionString + "]" + temp));

                    // getBodyPartial gives null when nothing was read, e.g. when the offset lies
                    // past the end of the part. An empty literal is then written as a raw token.
                    if ( resultStr == null)
                        result.addElement(new ImapToken(" {0}\r\n"));
                    else
                        result.addElement( resultStr);
                }
                else
                {
                    result.addElement(new ImapToken(
                        "BODY[" + sectionString + "]"));
                    // The InputStream itself goes into the result rather than its bytes.
                    result.addElement( bpis);
                }
            }
            else       // if there is a textSpecifier then it is very important.
            {
                // Since we just found a new identifier we have to go through some hoops
                // to make sure the body part corelates with the textSpecifier and digit.

                // For example: 1.2.HEADER needs to find the header of 2)
                // but 2)'s mimeType will be rfc/822 so we need to go after its content
                // to find its child's header.

                Integer partNumber = (Integer) bodyPartNameHash_.get( textSpecifier.toUpperCase());
                if (DEBUG) printDebug( "partNumber=" + partNumber);

                // A text specifier that is not in bodyPartNameHash_ becomes 0 and ends in the
                // default branch.
                int partNumberInt = partNumber == null ? 0 : partNumber.intValue();
                // For HEADER, HEADER.FIELDS(.NOT) and TEXT under a numbered part, the part found
                // through ".MIME" must be of type MESSAGE/RFC822. The part is then fetched again
                // by the bare digits, e.g. "2", to reach the enclosed message. Any other type sets
                // curBodyPart to null, and the branches below send an empty literal. MIME keeps
                // the ".MIME" part, and without digits the root part is used unchanged.
                if (partNumberInt != 0 && partNumberInt != MIME)
                {
                    // need to see if curBodyPart is a rfc-822 subpart
                    String contentType = curBodyPart.getContentType();
                    if ( digitSpecifier != null)
                    {
                        if (contentType.equalsIgnoreCase("MESSAGE/RFC822"))
                            curBodyPart = ((Rfc822Message) message.msgObj_).getBodyPart( digitSpecifier);
                        else
                            // this is not a message so error.
                            curBodyPart = null;
                    }
                }

                switch (partNumberInt)
                {
                    case HEADER:
                        {
                            // HEADER returns the header stream of the located part, or an empty
                            // literal when the RFC822 check above cleared it.
                            result.addElement(new ImapToken(
                                "BODY[" + sectionString + "]"));
                            if ( curBodyPart != null)
                                result.addElement( curBodyPart.getHeaderStream());
                            else
                                result.addElement(new ImapToken(" {0}\r\n"));
                            break;
                        }

                    // Both cases share this branch. bNOT is true only for HEADER.FIELDS.NOT and is
                    // passed to HeaderUtil.getHeaderFields together with the same field list.
                    case HEADER_FIELDS:
                    case HEADER_FIELDS_NOT:
                        {
                            // BODY[<specifier>HEADER.FIELDS (header-list)]
                            boolean bNOT = partNumber.intValue() != HEADER_FIELDS;

                            // The response name repeats the requested fields quoted and
                            // upper-cased. For example, fields (From To) under section
                            // HEADER.FIELDS give BODY[HEADER.FIELDS ("FROM" "TO")].
                            temp = "BODY[" + sectionString + " (";
                            Vector Fields;
                            boolean bFirst = true;
                            // Requires section element 1 to be a Vector of field-name strings.
                            Fields = (Vector) section.elementAt(1);
                            Enumeration ee = Fields.elements();
                            while (ee.hasMoreElements())
                            {
                                String curField = (String) ee.nextElement();
                                if (!bFirst)
                                    temp += " ";
                                bFirst = false;
                                temp += "\"" + curField.toUpperCase() + "\"";
                            }
                            temp += ")]";

                            result.addElement(new ImapToken(temp));

if (DEBUG) printDebug("get header fields");
                            if ( curBodyPart != null)
                            {
                                temp =
                                    HeaderUtil.getHeaderFields(
                                        curBodyPart, bNOT, (Vector) section.elementAt(1));
if (DEBUG) printDebug( "HEADERS=" + temp);
                                // The selected header fields are added as one String, not as a
                                // stream.
                                result.addElement( temp);
                            }
                            else
                                result.addElement(new ImapToken(" {0}\r\n"));
                            break;
                        }

                    case TEXT:
                        {
                            // TEXT returns the body stream of the located part, or of the enclosed
                            // message for an RFC822 subpart.
                            result.addElement(new ImapToken(
                                "BODY[" + sectionString + "]"));
                            if ( curBodyPart != null)
                                result.addElement( curBodyPart.getBodyStream());
                            else
                                result.addElement(new ImapToken(" {0}\r\n"));
                            break;
                        }

                    case MIME:
                        {
                            // MIME is valid only under a numbered part. BODY[MIME] raises
                            // IfsException 74018, which the catch below absorbs, so that item adds
                            // no output.
                            if ( digitSpecifier == null)
                                // mime for the root in not valid
                                throw new IfsException( 74018);
                            result.addElement(new ImapToken(
                                "BODY[" + sectionString + "]"));
                            result.addElement( curBodyPart.getHeaderStream());
                            break;
                        }

                    default:
                        // A text specifier outside bodyPartNameHash_ adds this fixed string with
                        // no BODY[...] name before it.
                        result.addElement( "ZIPPO");
                }
            }
        }
        catch (IfsException e)
        {
            if (DEBUG)
                imap_.log(6, e);
        }
    }

    /**
     * Builds BODY (bExtension false) or BODYSTRUCTURE (bExtension true) from the root part.
     * internalList is attached to the result first and filled afterwards, so the order of the
     * additions below is the order of the fields in the response. The part fields come from an
     * ImapBodyPart built with the same bExtension flag.
     */
    private void fetchBodyStructure(ImapMessage message, ImapTokenize result,
                                    boolean bExtension) throws SQLException, IfsException
    {
        ImapTokenize internalList = new ImapTokenize();
        if (DEBUG) printDebug("fetchBodyStructure");

        if (bExtension)
            result.addElement(new ImapToken("BODYSTRUCTURE"));
        else
            result.addElement(new ImapToken("BODY"));

        result.addElement(internalList);

        BodyPart bp = ((Rfc822Message) message.msgObj_).getBodyPart();
        ImapBodyPart rootbp =
            new ImapBodyPart(bp, bExtension, imap_);

        // A multipart root lists each child structure from getSubPartList, then the subtype. The
        // extension form adds the type parameters, the disposition and a null language.
        if (rootbp.mimeType_.equalsIgnoreCase("MULTIPART"))
        {
            if (DEBUG) printDebug("MultiPart message");
            // run the parts
            ImapTokenize subparts = rootbp.getSubPartList();
            Enumeration en = subparts.elements();
            while (en.hasMoreElements())
                internalList.addElement(en.nextElement());

            // now add in subtype...
            internalList.addElement(rootbp.mimeSubtype_);
            if (bExtension)
            {
                internalList.addElement(rootbp.mimeTypeParams_);
                internalList.addElement(rootbp.contentDisposition_);
                internalList.addElement(null);       // not doing lang yet...
            }
        }
        else
        {
            // A single part lists type, subtype, parameters, id, description, encoding and size in
            // bytes. A line count follows only for text types, matched ignoring case. The
            // extension form appends a null MD5, the disposition and a null language.
            if (DEBUG) printDebug("SinglePart message");

            internalList.addElement(rootbp.mimeType_);
            internalList.addElement(rootbp.mimeSubtype_);
            internalList.addElement(rootbp.mimeTypeParams_);
            internalList.addElement(rootbp.contentID_);
            internalList.addElement(rootbp.contentDescription_);
            internalList.addElement(rootbp.contentTransferEncoding_);
            internalList.addElement(new Long(rootbp.byteCount_));
            if (rootbp.mimeType_.equalsIgnoreCase("text"))
                internalList.addElement(new Long(rootbp.lineCount_));

            if (bExtension)
            {
                internalList.addElement(null);       // not doing md5 yet...
                internalList.addElement(rootbp.contentDisposition_);

                // still not supporting lang
                internalList.addElement(null);       // not doing lang yet...
            }
        }
    }

    /**
     * Builds ENVELOPE from the root part's header dictionary in a fixed order: date, subject,
     * from, sender, reply-to, to, cc, bcc, in-reply-to, message-id. Subject and In-Reply-To pass
     * through ImapEncodedWord.encode. Address headers are parsed by HeaderUtil.parseAddressList
     * and then handed to ImapUtil.encode.
     */
    private void fetchEnvelope(ImapMessage message, ImapTokenize result)
        throws IfsException
    {
        String[] replyTo = null;

        if (DEBUG) printDebug( "fetchEnvelope");
        result.addElement(new ImapToken("ENVELOPE"));

        BodyPart rootbp = ((Rfc822Message) message.msgObj_).getBodyPart();
        String value = null;
        ParserAddressList addrList = null;
        ParserAddressList FromList = null;

        ImapTokenize envelopeList = new ImapTokenize();
        Dictionary header = rootbp.getHeaderDictionary();
        value = (String) header.get("DATE");
        if (DEBUG) printDebug("DATE=" + value);
        envelopeList.addElement(value);

        value = (String) header.get("SUBJECT");
        value = ImapEncodedWord.encode( value);
        if (DEBUG) printDebug("Subject=" + value);
        envelopeList.addElement(value);

        value = (String) header.get("FROM");
        if (DEBUG) printDebug("From=" + value);
        // A missing or empty From gives null. A From list that parses to no entries is also
        // replaced by null.
        if (value != null && value.length() > 0)
        {
            FromList = HeaderUtil.parseAddressList(value);
if (DEBUG)
{
    int i;
    for (i = 0; i < FromList.size(); i++)
        printDebug( "1**From["+i+"]=" + FromList.elementAt(i));
}
            ImapUtil.encode(FromList);
if (DEBUG)
{
    int i;
    for (i = 0; i < FromList.size(); i++)
        printDebug( "2**From["+i+"]=" + FromList.elementAt(i));
}
            if (FromList == null || FromList.size() == 0)
                FromList = null;
            envelopeList.addElement(FromList);
        }
        else
            envelopeList.addElement(null);

        // When Sender is missing or empty, the From list, which may be null, is used in its place.
        // Reply-To below uses the same fallback, so the same list object can appear up to three
        // times.
        value = (String) header.get("SENDER");
        if (value != null && value.length() > 0)
        {
            addrList = HeaderUtil.parseAddressList(value);
            ImapUtil.encode(addrList);
            if (addrList == null || addrList.size() == 0)
                addrList = null;
            envelopeList.addElement(addrList);
        }
        else
            envelopeList.addElement(FromList);

        value = (String) header.get("REPLY-TO");
        if (value != null && value.length() > 0)
        {
            addrList = HeaderUtil.parseAddressList(value);
            ImapUtil.encode(addrList);
            if (addrList == null || addrList.size() == 0)
                addrList = null;
            envelopeList.addElement(addrList);
        }
        else
            envelopeList.addElement(FromList);

        // To, Cc and Bcc have no fallback. A missing, empty or entry-less header becomes null.
        value = (String) header.get("TO");
        if (value != null && value.length() > 0)
        {
            addrList = HeaderUtil.parseAddressList(value);
            ImapUtil.encode(addrList);
            if (addrList == null || addrList.size() == 0)
                addrList = null;
            envelopeList.addElement(addrList);
        }
        else
            envelopeList.addElement(null);

        value = (String) header.get("CC");
        if (value != null && value.length() > 0)
        {
            addrList = HeaderUtil.parseAddressList(value);
            ImapUtil.encode(addrList);
            if (addrList == null || addrList.size() == 0)
                addrList = null;
            envelopeList.addElement(addrList);
        }
        else
            envelopeList.addElement(null);

        value = (String) header.get("BCC");
        if (value != null && value.length() > 0)
        {
            addrList = HeaderUtil.parseAddressList(value);
            ImapUtil.encode(addrList);
            if (addrList == null || addrList.size() == 0)
                addrList = null;
            envelopeList.addElement(addrList);
        }
        else
            envelopeList.addElement(null);

        // An In-Reply-To or Message-ID that ends up as an empty string is sent as null instead.
        value = (String) header.get("IN-REPLY-TO");
        value = ImapEncodedWord.encode( value);
        if (value != null && value.length() == 0)
            value = null;
        envelopeList.addElement(value);

        value = (String) header.get("MESSAGE-ID");
        if (value != null && value.length() == 0)
            value = null;
        envelopeList.addElement(value);
        result.addElement(envelopeList);
    }

    /**
     * Lists the system flags set on the message and updates its recent state. A seen message has
     * its recent flag cleared and is checkpointed at once; a failure of that checkpoint is logged
     * only when DEBUG is on.
     */
    private void fetchFlags(ImapMessage message, ImapTokenize result)
    {
        ImapTokenize flagsList = new ImapTokenize();
        if (DEBUG) printDebug("Entering fetchFlags()");
        result.addElement(new ImapToken("FLAGS"));
        result.addElement(flagsList);

        if (message.getFlagAnswered())
            flagsList.addElement(new ImapToken("\\Answered"));

        if (message.getFlagFlagged())
            flagsList.addElement(new ImapToken("\\Flagged"));

        if (message.getFlagDeleted())
            flagsList.addElement(new ImapToken("\\Deleted"));

        if (message.getFlagSeen())
        {
            flagsList.addElement(new ImapToken("\\Seen"));
            message.setFlagRecent(false);
            try
            {
                message.checkpoint();
            }
            catch (IfsException e)
            {
                if (DEBUG)
                    imap_.log(6, e);
            }
        }

        if (message.getFlagDraft())
            flagsList.addElement(new ImapToken("\\Draft"));

        // The first connection that fetches flags while the message is recent claims it in
        // recentConnection_. Only that connection is shown \Recent, and only while the message is
        // unseen. The flag cleared here is stored by the checkpoint that doCmd runs after doFetch.
        if (message.getFlagRecent() && message.recentConnection_ == null)
            message.recentConnection_ = connection;

        if (connection.equals(message.recentConnection_))
        {
            if (!message.getFlagSeen())
                flagsList.addElement(new ImapToken("\\Recent"));
            message.setFlagRecent(false);
        }
    }

    private void fetchInternalDate(ImapMessage message, ImapTokenize result)
    {
        if (DEBUG) printDebug("Entering fetchInternalDate");
        result.addElement(new ImapToken("INTERNALDATE"));

        // A message with no internal date adds null in place of the date. Otherwise
        // ImapUtil.formatImapDate formats the date.
        if (message.internalDate_ == null)
            result.addElement(null);
        else
            result.addElement(ImapUtil.formatImapDate(message.internalDate_));
    }

    /**
     * Serves RFC822, and BODY[] or BODY.PEEK[] with an empty section, from the root part's content
     * stream. With bBodyEquivalent the item is named BODY[] and may take an <offset.size> partial,
     * parsed as in fetchBody and answered as BODY[]<offset> with the range as a string. A null
     * stream or an empty range gives an empty literal.
     */
    private void fetchRFC822(ImapMessage message, ImapTokenize result, String partial,
                             boolean bBodyEquivalent, boolean bSetSeen) throws SQLException, IfsException, IOException
    {
        Integer offset = null;
        Integer size = null;
        String resultStr = null;

        if (DEBUG) printDebug("Entering fetchRFC822");

        // doFetch passes true here for RFC822, and for BODY[] on a non-peek fetch, only when the
        // connection holds write permission.
        if (bSetSeen && !message.getFlagSeen())
        {
            message.setFlagSeen(true);
            message.checkpoint();
            result.addElement(new ImapToken("FLAGS"));
            ImapTokenize flagsList = new ImapTokenize();
            flagsList.addElement(new ImapToken("\\Seen"));
            result.addElement(flagsList);
        }

        // The content stream is obtained before the branches, so every path below serves the same
        // whole message.
        BodyPart rootbp = ((Rfc822Message) message.msgObj_).getBodyPart();
        InputStream is = rootbp.getContentStream();

        if (bBodyEquivalent)
        {
            if (partial != null)
            {
                String partialString = partial;
                if (DEBUG) printDebug("partialString=" + partialString);
                if (partialString.length() < 2)
                    throw new NumberFormatException(partial);
                partialString = partialString.substring( 1);
                partialString = partialString.substring( 0, partialString.length() - 1);

                // Now extract offset size and immediatly convert to Integers
                int dot = partialString.indexOf( ".");
                String temp;
                if (dot > 0)
                {
                    temp = partialString.substring( 0, dot);
                    offset = new Integer( temp);
                    temp = partialString.substring( dot + 1);
                    size = new Integer( temp);
                }
                if (offset == null || size == null)
                    throw new NumberFormatException(partial);
                if (DEBUG) printDebug(
                    "offset=" + offset.intValue() + " == size=" + size.intValue());

                resultStr = getBodyPartial( is, offset, size);
                // important that BODY[]<xxx> return with <origin octet>
                temp = "<" + offset.intValue() + ">";
                result.addElement(new ImapToken(
                    "BODY[]" + temp));

                if ( resultStr == null)
                    result.addElement(new ImapToken(" {0}\r\n"));
                else
                    result.addElement( resultStr);
            }
            else
            {
                result.addElement(new ImapToken("BODY[]"));

                if ( is == null)
                    result.addElement(new ImapToken(" {0}\r\n"));
                else
                    result.addElement( is);
            }
        }
        else
        {
            result.addElement(new ImapToken("RFC822"));
            if ( is == null)
                result.addElement(new ImapToken(" {0}\r\n"));
            else
                result.addElement( is);
        }
    }

    /**
     * RFC822.HEADER returns the root header stream and, unlike BODY[HEADER] on a writable
     * connection, never changes \Seen.
     */
    private void fetchRFC822Header(ImapMessage message, ImapTokenize result)
        throws IfsException, IOException
    {
        if (DEBUG) printDebug("Entering fetchRFC822Header");
        result.addElement(new ImapToken("RFC822.HEADER"));
        BodyPart rootbp = ((Rfc822Message) message.msgObj_).getBodyPart();
        result.addElement( rootbp.getHeaderStream());
    }

    /**
     * Reports message.getSize() as a Long rather than counting the content stream.
     */
    private void fetchRFC822Size(ImapMessage message, ImapTokenize result)
        throws IfsException
    {
        if (DEBUG) printDebug("Entering fetchRFC822Size");
        result.addElement(new ImapToken("RFC822.SIZE"));
        result.addElement(new Long(message.getSize()));
    }

    /**
     * RFC822.TEXT returns the root body stream without changing \Seen.
     */
    private void fetchRFC822Text(ImapMessage message, ImapTokenize result)
        throws IOException,  SQLException, IfsException
    {
        if (DEBUG) printDebug("Entering fetchRFC822Text");
        result.addElement(new ImapToken("RFC822.TEXT"));
        BodyPart rootbp = ((Rfc822Message) message.msgObj_).getBodyPart();
        result.addElement( rootbp.getBodyStream());
    }

    private void fetchUid(ImapMessage message, ImapTokenize result)
    {
        if (DEBUG) printDebug("Entering fetchUid");
        // Emitted only the first time per message, so an explicit UID under UID FETCH does not
        // repeat it.
        if (!gotUid_)
        {
            result.addElement(new ImapToken("UID"));
            result.addElement(new Long(message.uid_));
            if (DEBUG) printDebug(
                "uid = " + message.uid_);
            gotUid_ = true;
        }
    }

    /**
     * ALL expands to FLAGS, INTERNALDATE, RFC822.SIZE and ENVELOPE, in that order.
     */
    private void fetchAll(ImapMessage message, ImapTokenize result)
        throws IfsException
    {
        fetchFlags(message, result);
        fetchInternalDate(message, result);
        fetchRFC822Size(message, result);
        fetchEnvelope(message, result);
    }

    /**
     * FAST is ALL without ENVELOPE.
     */
    private void fetchFast(ImapMessage message, ImapTokenize result)
        throws IfsException
    {
        fetchFlags(message, result);
        fetchInternalDate(message, result);
        fetchRFC822Size(message, result);
    }

    /**
     * FULL is ALL followed by the non-extension BODY structure.
     */
    private void fetchFull(ImapMessage message, ImapTokenize result)
        throws SQLException, IfsException
    {
        fetchFlags(message, result);
        fetchInternalDate(message, result);
        fetchRFC822Size(message, result);
        fetchEnvelope(message, result);
        fetchBodyStructure(message, result, false);
    }

    /**
     * Builds the parenthesized item list for one message. Under UID FETCH the UID is placed first.
     * An unknown item name throws IfsException 74013. doCmd answers that with a tagged NO, after
     * the responses already sent for earlier messages in the set.
     */
    private ImapTokenize doFetch(ImapMessage message)
        throws SQLException, IfsException, IOException
    {
        ImapTokenize result = new ImapTokenize();

        gotUid_ = false;
        if (uidFlag) fetchUid(message, result);
        for (int i = 0; i < dataItems_.size(); i++)
        {
            // Every position the loop reaches holds an item name. The BODY branch steps i past its
            // section list and partial, so those entries never reach this cast.
            String curItem = (String) dataItems_.elementAt(i);
            Integer dataItemNumber = (Integer) dataHash_.get(curItem.toUpperCase());

            int dataItem = dataItemNumber == null ? NONESUCH : dataItemNumber.intValue();
            switch (dataItem)
            {
                case ALL:
                    {
                        fetchAll(message, result);
                        break;
                    }
               // BODY has no break and continues into the BODY_PEEK case. The two differ only in
               // bSetSeen.
               case BODY:
                   {
                       // fall through
                   }

                // bSetSeen is true only for BODY, and only when the connection has WRITE_PERM.
                case BODY_PEEK:
                    {
                        // Only a writable (SELECTed) mailbox has \Seen set; EXAMINE changes no flag.
                        boolean bSetSeen = (dataItem == BODY ? connection.checkPerms(ImapMailbox.WRITE_PERM) : false);
                        // BODY as the last item, or followed by anything other than an
                        // ImapTokenize, means the non-extension body structure, e.g. FETCH 1
                        // (FLAGS BODY).
                        if (dataItems_.size() == i + 1)
                        {
                            if (DEBUG) printDebug(
                                "i=" + i + " dataItems_.size()= " + dataItems_.size());
                            fetchBodyStructure(message, result, false);
                            break;
                        }
                        // not end of message so 1 of 3 things can happen.
                        Object nextElement = dataItems_.elementAt(i + 1);
                        if (DEBUG) printDebug("element after body is " +
                            nextElement.getClass().getName());
                        if (nextElement instanceof ImapTokenize)
                        {
                            Vector section = (Vector) nextElement;
                            String partial = null;

                            // A third entry starting with '<' is the partial, e.g.
                            // BODY[TEXT]<0.1024>. i is stepped once for the partial and once for
                            // the section, so the loop resumes at the next item name.
                            if (dataItems_.size() >= i + 3)
                            {
                                nextElement = dataItems_.elementAt(i + 2);
                                if ( nextElement instanceof String &&
                                     ((String) nextElement).charAt(0) == '<')
                                {
                                    partial = (String) nextElement;
                                    i++;
                                }
                            }
                            i++;
                            // two things are left
                            // BODY[section(])<xxx.yyy>
                            // BODY[section(header...)]
                            // or the null header list

                            // resolve null for header lists at the entry point.
                            if (section.size() == 0)
                            {
                                // An empty section, i.e. BODY[] or BODY.PEEK[], returns the whole
                                // message through fetchRFC822 in its BODY[] form.
                                fetchRFC822(message, result, partial, true, bSetSeen);
                                break;
                            }
                            fetchBody(message, result, section, partial, bSetSeen);
                            break;
                        }
                        fetchBodyStructure(message, result, false);
                        break;
                    }

                case BODYSTRUCTURE:
                    {
                        // BODYSTRUCTURE is the only item that builds the extension form.
                        fetchBodyStructure(message, result, true);
                        break;
                    }

                case ENVELOPE:
                    {
                        fetchEnvelope(message, result);
                        break;
                    }

                case FAST:
                    {
                        fetchFast(message, result);
                        break;
                    }

                case FLAGS:
                {
                        fetchFlags(message, result);
                        break;
                    }

                case FULL:
                    {
                        fetchFull(message, result);
                        break;
                    }

                case INTERNALDATE:
                    {
                        fetchInternalDate(message, result);
                        break;
                    }

                case RFC822:
                {
                        // RFC822 sets \Seen under the same write-permission rule as BODY.
                        fetchRFC822(message, result, null, false, connection.checkPerms(ImapMailbox.WRITE_PERM));
                        break;
                    }

                case RFC822HEADER:
                    {
                        fetchRFC822Header(message, result);
                        break;
                    }

                case RFC822SIZE:
                    {
                        fetchRFC822Size(message, result);
                        break;
                    }

                case RFC822TEXT:
                {
                        fetchRFC822Text(message, result);
                        break;
                    }

                case UID:
                {
                        fetchUid(message, result);
                         break;
                    }

                default:
                    {
                        // Reached for NONESUCH, i.e. any name not in dataHash_.
                        throw new IfsException(74013);
                    }
            }
        }
        return result;
    }

    /**
     * Skips offset bytes of the stream, then reads up to size bytes.
     * Returns null if the stream is null or nothing was read.
     */
    private String getBodyPartial( InputStream is, int offset, int size)
        throws SQLException, IfsException, IOException
    {
        StringBuffer buffer = new StringBuffer();
        String result;

        byte[] chunk = new byte[CHUNK_SIZE];

        if (is != null)
        {
            // The offset is skipped by reading and discarding at most CHUNK_SIZE bytes at a time.
            // For example, an offset of 10000 takes reads of 4096, 4096 and 1808 when each read is
            // filled. The loop stops when count reaches 0 or read returns -1.
            if (offset > 0)
            {
        	    int chunkLen;
                for (int count = offset, byteRead = 0; count > 0 && byteRead >= 0; )
                {
                    chunkLen = count > CHUNK_SIZE ? CHUNK_SIZE : count;
                    byteRead = is.read(chunk, 0, chunkLen);
                    count = count - byteRead;
                }
            }

            int chunkLen;
            // Up to size bytes are then collected, each read capped at the remaining count. A read
            // can return fewer bytes than asked, so the loop repeats until count is 0 or the
            // stream ends.
            for (int count = size, byteRead = 0; count > 0 && byteRead >= 0; )
            {
                // Don't try to read more than we need to...
                chunkLen = count > CHUNK_SIZE ? CHUNK_SIZE : count;
                byteRead = is.read(chunk, 0, chunkLen);

                if (byteRead >= 0)
                {
                    // ISO-8859-1 maps each byte to exactly one char, so the string holds the bytes
                    // unchanged and its length equals the number of bytes read.
                    buffer.append(new String(chunk, 0, byteRead, "ISO-8859-1"));
                    count = count - byteRead;
                }
if (DEBUG) printDebug("byteRead="+byteRead+" == count="+count);
            }
        }
        result = buffer.toString();
        if (result.length() == 0)
        {
            result = null;
            if (DEBUG) printDebug("result="+result);
        }
        return result;
    }

    /**
     * Runs the command. It needs both a message set and data items (else IfsException 74012) and
     * the selected state (else 74015). Each message gets its own untagged response, sent as soon
     * as it is built. It returns true only when the whole set was processed.
     */
    public boolean doCmd(LibrarySession session) throws IOException, IfsException, SQLException
    {
        boolean result = false;
        // imap_ must be set before any printDebug or log call, including the ones in the helpers.
        imap_ = connection.imap_;

        if (imap_.isLogged(6))
            DEBUG = true;

        if (msgSetString_ != null && dataItems_ != null)
        {
            if (connection.state_ != ImapConnection.SELECTED_STATE)
                throw new IfsException(74015);
            else
            {
                try
                {
                    ImapMessageSet msgSet;
                    msgSet =
                        new ImapMessageSet(msgSetString_, connection.mailbox_, uidFlag, connection.imap_);

                    // An empty set gets a tagged NO only for plain FETCH. Under UID FETCH the loop
                    // below runs zero times and the method returns true.
                    if ((msgSet == null || msgSet.size() == 0) && !uidFlag)
                    {
                        connection.sendAsIs(
                            tag + " NO Invalid message sequence. FETCH completed\r\n");
                        return result;
                    }

                    Enumeration e = msgSet.elements();
                    while (e.hasMoreElements())
                    {
                        ImapTokenize data = new ImapTokenize();
                        // Each set element is a pair: index 0 is the number echoed after "*", and
                        // index 1 is the ImapMessage.
                        Object[] setElement = (Object[]) e.nextElement();
                        ImapMessage message = (ImapMessage) setElement[1];

                        data.addElement(new ImapToken("*"));
                        data.addElement(setElement[0]);
                        data.addElement(new ImapToken("FETCH"));
                        // doFetch runs before checkpoint, so the \Seen and recent changes it makes
                        // are stored before the response is sent.
                        data.addElement(doFetch(message));

                        // dig out recent flags and recent connection updates.
                        message.checkpoint();

                        connection.send(data, false);
                    }
                    result = true;
                    return result;
                }
                catch (NumberFormatException e)
                {
                    // A malformed partial anywhere in the set becomes IfsException 74012 for the
                    // caller. This is the same code as for a missing message set or missing data
                    // items.
                    throw new IfsException(74012);
                }
                catch (IfsException e)
                {
                    // Other IfsExceptions stop the loop. Untagged responses already sent remain, a
                    // tagged NO is sent, and the result stays false.
                    imap_.log(4, e);
                    connection.sendAsIs(tag + " NO FETCH failed\r\n");
                }
            }
        }
        else
        {
            throw new IfsException(74012);
        }
        return result;
    }
}
