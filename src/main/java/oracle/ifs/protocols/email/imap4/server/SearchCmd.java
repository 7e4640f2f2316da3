/*
 * Answers SEARCH by parsing the stored key tokens into a tree of SearchKey nodes, then testing
 * each message of the selected mailbox against the whole tree and listing the ones that match. The
 * constructor only copies the raw tokens. Parsing happens in doCmd after imap_ is set and the
 * selected state is checked, because sequence and UID sets are resolved against
 * connection.mailbox_ and log through imap_. parseKey, parseList and nextString share a
 * one-element int array as a cursor into the token Vector. matches walks the resulting tree for
 * one message at a time.
 */
package oracle.ifs.protocols.email.imap4.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

import oracle.ifs.beans.LibrarySession;
import oracle.ifs.common.IfsException;
import oracle.ifs.protocols.email.beans.BodyPart;
import oracle.ifs.protocols.email.beans.Rfc822Message;

/**
 * Handles SEARCH: finds the messages of the selected mailbox that match all
 * the given search keys (RFC 3501 6.4.4) and answers "* SEARCH" with their
 * sequence numbers, or their UIDs for UID SEARCH.
 * Keys on flags, sizes, internal and sent dates, sequence sets and UIDs,
 * headers (FROM, TO, CC, BCC, SUBJECT, HEADER), the raw body and text
 * (BODY, TEXT), NOT, OR and parenthesized lists are supported; strings are
 * compared with ASCII case folding. Keywords are not stored, so KEYWORD
 * matches no message and UNKEYWORD every message.
 */
class SearchCmd extends ImapCommand implements ImapConstants
{
    /**
     * Turned on in doCmd when logging level 6 is active; it gates printDebug and the logging of
     * sent-date errors.
     */
    private boolean DEBUG = false;
    /**
     * Unparsed key tokens: Strings for words and strings, and a nested Vector for each
     * parenthesized list, which parseKey turns into an AND node.
     */
    private Vector keys_;
    /**
     * Null until doCmd runs; messageSet and printDebug use it, so keys must not be parsed before
     * doCmd assigns it.
     */
    private Imap imap_;

    /**
     * Maps each upper-case key word to its number, filled once by the static block; a word missing
     * from it is parsed as a sequence set.
     */
    static Hashtable keyHash_ = new Hashtable();

    // Any word that is not a key is read as a sequence set.
    static final int SEQUENCE = 0;

    static final int ALL = 1;
    static final int ANSWERED = 2;
    static final int BCC = 3;
    static final int BEFORE = 4;
    static final int BODY = 5;
    static final int CC = 6;
    static final int DELETED = 7;
    static final int DRAFT = 8;
    static final int FLAGGED = 9;
    static final int FROM = 10;
    static final int HEADER = 11;
    static final int KEYWORD = 12;
    static final int LARGER = 13;
    static final int NEW = 14;
    static final int NOT = 15;
    static final int OLD = 16;
    static final int ON = 17;
    static final int OR = 18;
    static final int RECENT = 19;
    static final int SEEN = 20;
    static final int SENTBEFORE = 21;
    static final int SENTON = 22;
    static final int SENTSINCE = 23;
    static final int SINCE = 24;
    static final int SMALLER = 25;
    static final int SUBJECT = 26;
    static final int TEXT = 27;
    static final int TO = 28;
    static final int UID = 29;
    static final int UNANSWERED = 30;
    static final int UNDELETED = 31;
    static final int UNDRAFT = 32;
    static final int UNFLAGGED = 33;
    static final int UNKEYWORD = 34;
    static final int UNSEEN = 35;

    // A parenthesized list of keys.
    static final int AND = 36;

    static
    {
        keyHash_.put("ALL", new Integer(ALL));
        keyHash_.put("ANSWERED", new Integer(ANSWERED));
        keyHash_.put("BCC", new Integer(BCC));
        keyHash_.put("BEFORE", new Integer(BEFORE));
        keyHash_.put("BODY", new Integer(BODY));
        keyHash_.put("CC", new Integer(CC));
        keyHash_.put("DELETED", new Integer(DELETED));
        keyHash_.put("DRAFT", new Integer(DRAFT));
        keyHash_.put("FLAGGED", new Integer(FLAGGED));
        keyHash_.put("FROM", new Integer(FROM));
        keyHash_.put("HEADER", new Integer(HEADER));
        keyHash_.put("KEYWORD", new Integer(KEYWORD));
        keyHash_.put("LARGER", new Integer(LARGER));
        keyHash_.put("NEW", new Integer(NEW));
        keyHash_.put("NOT", new Integer(NOT));
        keyHash_.put("OLD", new Integer(OLD));
        keyHash_.put("ON", new Integer(ON));
        keyHash_.put("OR", new Integer(OR));
        keyHash_.put("RECENT", new Integer(RECENT));
        keyHash_.put("SEEN", new Integer(SEEN));
        keyHash_.put("SENTBEFORE", new Integer(SENTBEFORE));
        keyHash_.put("SENTON", new Integer(SENTON));
        keyHash_.put("SENTSINCE", new Integer(SENTSINCE));
        keyHash_.put("SINCE", new Integer(SINCE));
        keyHash_.put("SMALLER", new Integer(SMALLER));
        keyHash_.put("SUBJECT", new Integer(SUBJECT));
        keyHash_.put("TEXT", new Integer(TEXT));
        keyHash_.put("TO", new Integer(TO));
        keyHash_.put("UID", new Integer(UID));
        keyHash_.put("UNANSWERED", new Integer(UNANSWERED));
        keyHash_.put("UNDELETED", new Integer(UNDELETED));
        keyHash_.put("UNDRAFT", new Integer(UNDRAFT));
        keyHash_.put("UNFLAGGED", new Integer(UNFLAGGED));
        keyHash_.put("UNKEYWORD", new Integer(UNKEYWORD));
        keyHash_.put("UNSEEN", new Integer(UNSEEN));
    }

    /**
     * One parsed search key and its arguments.
     */
    private static class SearchKey
    {
        /**
         * After parsing, BCC, CC, FROM, SUBJECT and TO are stored as HEADER, so matches never sees
         * those numbers.
         */
        int key;
        String field;           // header name, upper case (FROM ... SUBJECT, HEADER)
        String string;          // string argument, ASCII upper case
        long number;            // LARGER, SMALLER
        /**
         * Kept as an int so that integer order is calendar order: year y, 0-based month m and day
         * d give y*10000 + (m+1)*100 + d.
         */
        int day;                // date argument as yyyymmdd
        /**
         * Keys and values are the same objects, so matches can test a message with containsKey.
         */
        Hashtable members;      // messages of a sequence set or UID set
        Vector list;            // the keys of NOT (one), OR (two) and AND
    }

    void printDebug(String text)
    {
        imap_.log(6, "[SearchCmd] " + text);
    }

    /**
     * The first two tokens of v are skipped; the rest stay unparsed until doCmd, when the mailbox
     * they refer to is known.
     */
    SearchCmd(Vector v)
    {
        keys_ = new Vector();
        for (int i = 2; i < v.size(); i++)
            keys_.addElement(v.elementAt(i));
    }

    /**
     * Takes the token at the cursor and advances it. A missing token, a nested list or NIL (null)
     * is not a String and gives error 74012.
     */
    private String nextString(Vector tokens, int[] pos) throws IfsException
    {
        Object token = (pos[0] < tokens.size()) ? tokens.elementAt(pos[0]) : null;
        if (!(token instanceof String))
            throw new IfsException(74012);
        pos[0]++;
        return (String) token;
    }

    /**
     * Reads keys until the tokens run out. An empty result, as for SEARCH with no keys or for
     * "()", is error 74012.
     */
    private Vector parseList(Vector tokens, int[] pos) throws IfsException
    {
        Vector result = new Vector();
        while (pos[0] < tokens.size())
            result.addElement(parseKey(tokens, pos));
        if (result.size() == 0)
            throw new IfsException(74012);
        return result;
    }

    private SearchKey parseKey(Vector tokens, int[] pos) throws IfsException
    {
        SearchKey result = new SearchKey();
        Object token = (pos[0] < tokens.size()) ? tokens.elementAt(pos[0]) : null;

        // A nested list is parsed with its own cursor starting at 0, while the outer cursor moves
        // past that single token.
        if (token instanceof Vector)
        {
            pos[0]++;
            result.key = AND;
            result.list = parseList((Vector) token, new int[] {0});
            return result;
        }

        // The word is upper-cased only for the lookup. An unknown word such as "2:4" becomes a
        // SEQUENCE key, and the original word is what gets passed as the set.
        String word = nextString(tokens, pos).toUpperCase();
        Integer keyNumber = (Integer) keyHash_.get(word);
        result.key = (keyNumber == null) ? SEQUENCE : keyNumber.intValue();

        switch (result.key)
        {
            case SEQUENCE:
                result.members = messageSet(word, false);
                break;

            case UID:
                result.members = messageSet(nextString(tokens, pos), true);
                break;

            case BCC:
            case CC:
            case FROM:
            case SUBJECT:
            case TO:
                // The key word itself serves as the header name. For example, FROM abc gives field
                // "FROM" and string "ABC", which header() then looks up.
                result.key = HEADER;
                result.field = word;
                result.string = upperCase(nextString(tokens, pos));
                break;

            case HEADER:
                result.field = nextString(tokens, pos).toUpperCase();
                result.string = upperCase(nextString(tokens, pos));
                break;

            case BODY:
            case TEXT:
            case KEYWORD:
            case UNKEYWORD:
                result.string = upperCase(nextString(tokens, pos));
                break;

            case BEFORE:
            case ON:
            case SINCE:
            case SENTBEFORE:
            case SENTON:
            case SENTSINCE:
                {
                    String dateString = nextString(tokens, pos);
                    // parseDate also accepts a full date-time. Either way, only its calendar day
                    // in the server zone is kept, and text it rejects gives error 74007 with that
                    // text.
                    Date date = ImapUtil.parseDate(dateString);
                    if (date == null)
                        throw new IfsException(74007, new Object[] {dateString});
                    result.day = day(date);
                    break;
                }

            case LARGER:
            case SMALLER:
                // A non-numeric size throws NumberFormatException here; doCmd turns that into
                // error 74012.
                result.number = Long.parseLong(nextString(tokens, pos));
                break;

            case NOT:
                result.list = new Vector();
                // NOT and OR take their operands from the same cursor, recursively. So OR SEEN NOT
                // DELETED parses as OR(SEEN, NOT(DELETED)).
                result.list.addElement(parseKey(tokens, pos));
                break;

            case OR:
                result.list = new Vector();
                result.list.addElement(parseKey(tokens, pos));
                result.list.addElement(parseKey(tokens, pos));
                break;

            default:
                // a flag key, no argument
                break;
        }
        return result;
    }

    /**
     * The messages named by a sequence set (or UID set), for lookup. The
     * set is read against the mailbox's list, as FETCH and STORE read it.
     */
    private Hashtable messageSet(String setString, boolean uid)
    {
        Hashtable result = new Hashtable();
        ImapMessageSet msgSet;
        try
        {
            // The set is resolved against the selected mailbox, so this needs the selected state
            // that doCmd checks before parsing.
            msgSet = new ImapMessageSet(setString, connection.mailbox_, uid, imap_);
        }
        catch (NoSuchElementException e)
        {
            // "*" as a UID in an empty mailbox: no message
            msgSet = new ImapMessageSet(imap_);
        }
        Enumeration e = msgSet.elements();
        while (e.hasMoreElements())
        {
            Object[] setElement = (Object[]) e.nextElement();
            // Only element 1 of each set entry is kept, as both key and value. matches looks the
            // message itself up here, so this entry is what must equal it.
            result.put(setElement[1], setElement[1]);
        }
        return result;
    }

    private boolean matchesAll(Vector list, ImapMessage message) throws IfsException, IOException
    {
        // Stops at the first key that fails. An empty list would match everything, but parseList
        // never returns one.
        for (int i = 0; i < list.size(); i++)
        {
            if (!matches((SearchKey) list.elementAt(i), message))
                return false;
        }
        return true;
    }

    private boolean matches(SearchKey k, ImapMessage message) throws IfsException, IOException
    {
        Date date;

        switch (k.key)
        {
            case ALL:
                return true;
            case ANSWERED:
                return message.getFlagAnswered();
            case UNANSWERED:
                return !message.getFlagAnswered();
            case DELETED:
                return message.getFlagDeleted();
            case UNDELETED:
                return !message.getFlagDeleted();
            case DRAFT:
                return message.getFlagDraft();
            case UNDRAFT:
                return !message.getFlagDraft();
            case FLAGGED:
                return message.getFlagFlagged();
            case UNFLAGGED:
                return !message.getFlagFlagged();
            case SEEN:
                return message.getFlagSeen();
            case UNSEEN:
                return !message.getFlagSeen();
            case RECENT:
                return isRecent(message);
            case NEW:
                return isRecent(message) && !message.getFlagSeen();
            case OLD:
                return !isRecent(message);
            case KEYWORD:
                return false;
            case UNKEYWORD:
                return true;
            case LARGER:
                // Both size tests are strict: LARGER 100 excludes a message of exactly 100 bytes,
                // and so does SMALLER 100.
                return message.getSize() > k.number;
            case SMALLER:
                return message.getSize() < k.number;
            case BEFORE:
                date = message.getInternalDate();
                // A message with no internal date fails every date key, so NOT BEFORE matches it.
                return date != null && day(date) < k.day;
            case ON:
                date = message.getInternalDate();
                return date != null && day(date) == k.day;
            case SINCE:
                date = message.getInternalDate();
                return date != null && day(date) >= k.day;
            case SENTBEFORE:
                date = sentDate(message);
                return date != null && day(date) < k.day;
            case SENTON:
                date = sentDate(message);
                return date != null && day(date) == k.day;
            case SENTSINCE:
                date = sentDate(message);
                return date != null && day(date) >= k.day;
            case HEADER:
                {
                    String value = header(message, k.field);
                    // Substring test with both sides ASCII upper-cased. An empty search string
                    // matches any message that has the header, and none that lacks it.
                    return value != null && upperCase(value).indexOf(k.string) >= 0;
                }
            case BODY:
            case TEXT:
                {
                    // Messages that are not Rfc822Message have no root body part and fail both
                    // keys.
                    BodyPart rootbp = rootBodyPart(message);
                    if (rootbp == null)
                        return false;
                    // BODY: the body after the header; TEXT: header and body
                    return contains((k.key == BODY) ? rootbp.getBodyStream() : rootbp.getContentStream(),
                                    k.string);
                }
            case SEQUENCE:
            case UID:
                // UID keys are resolved to messages while parsing, so both kinds are the same
                // table lookup.
                return k.members.containsKey(message);
            case NOT:
                return !matches((SearchKey) k.list.elementAt(0), message);
            case OR:
                return matches((SearchKey) k.list.elementAt(0), message) ||
                    matches((SearchKey) k.list.elementAt(1), message);
            case AND:
                return matchesAll(k.list, message);
            default:
                return false;
        }
    }

    /**
     * Recent as this session sees it, as FETCH reports \Recent: not yet
     * claimed by any connection, or claimed by this one.
     */
    private boolean isRecent(ImapMessage message)
    {
        // A message claimed as recent by another connection counts as not recent here, so OLD
        // matches it.
        return (message.getFlagRecent() && message.recentConnection_ == null) ||
            connection.equals(message.recentConnection_);
    }

    private BodyPart rootBodyPart(ImapMessage message) throws IfsException
    {
        if (!(message.msgObj_ instanceof Rfc822Message))
            return null;
        return ((Rfc822Message) message.msgObj_).getBodyPart();
    }

    private String header(ImapMessage message, String field) throws IfsException
    {
        BodyPart rootbp = rootBodyPart(message);
        Dictionary headers = (rootbp == null) ? null : rootbp.getHeaderDictionary();
        return (headers == null) ? null : (String) headers.get(field);
    }

    private Date sentDate(ImapMessage message)
    {
        try
        {
            // The sent date comes from Rfc822Message.getRFC822Date. A failure is logged under
            // DEBUG and treated like a missing date, so the SENT keys do not match.
            return (message.msgObj_ instanceof Rfc822Message) ?
                ((Rfc822Message) message.msgObj_).getRFC822Date() : null;
        }
        catch (IfsException e)
        {
            if (DEBUG)
                imap_.log(6, e);
            return null;
        }
    }

    /**
     * Whether the stream, read as ISO8859_1 and ASCII upper-cased, holds the
     * given upper-case text. The stream is closed.
     */
    private boolean contains(InputStream is, String text) throws IOException
    {
        if (is == null)
            return false;
        // The whole stream is buffered before searching, so memory use grows with the size of the
        // part being searched.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try
        {
            byte[] chunk = new byte[4096];
            int byteRead;
            while ((byteRead = is.read(chunk)) >= 0)
                buffer.write(chunk, 0, byteRead);
        }
        finally
        {
            is.close();
        }
        // ISO8859_1 maps each byte to exactly one char, so 8-bit bytes survive unchanged and are
        // compared as they are.
        return upperCase(buffer.toString("ISO8859_1")).indexOf(text) >= 0;
    }

    /**
     * Upper case for the ASCII letters only, so that other characters (and
     * the bytes of 8-bit text) compare exactly.
     */
    private static String upperCase(String s)
    {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            // Only a to z are folded; every other char, including Latin-1 letters, must match
            // exactly.
            if (chars[i] >= 'a' && chars[i] <= 'z')
                chars[i] = (char) (chars[i] - 'a' + 'A');
        }
        return new String(chars);
    }

    /**
     * The calendar day of a date in the server's time zone, as yyyymmdd.
     */
    private static int day(Date date)
    {
        // Uses the default time zone, the same zone parseDate uses for a date-only argument, so
        // both sides of a date comparison fall on matching days.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100 +
            cal.get(Calendar.DAY_OF_MONTH);
    }

    public boolean doCmd(LibrarySession session) throws IOException, IfsException
    {
        imap_ = connection.imap_;

        if (imap_.isLogged(6))
            DEBUG = true;

        // Error if no mailbox is selected
        if (connection.state_ != ImapConnection.SELECTED_STATE)
            throw new IfsException(74015);

        // Shared cursor for the top-level tokens; the CHARSET branch below moves it past its two
        // tokens.
        int[] pos = new int[] {0};
        // CHARSET counts only when another token follows it. A lone CHARSET is read as a
        // sequence-set word instead.
        if (keys_.size() > 1 && keys_.elementAt(0) instanceof String &&
            ((String) keys_.elementAt(0)).equalsIgnoreCase("CHARSET"))
        {
            pos[0] = 1;
            String charset = nextString(keys_, pos);
            if (!charset.equalsIgnoreCase("US-ASCII") && !charset.equalsIgnoreCase("UTF-8"))
            {
                // An unsupported charset is answered here with a tagged NO and BADCHARSET, without
                // throwing. US-ASCII and UTF-8 are both matched by the same ASCII case folding.
                connection.sendAsIs(tag + " NO [BADCHARSET (US-ASCII UTF-8)] Unsupported charset. " +
                                    commandString + " completed\r\n");
                return false;
            }
        }

        Vector criteria;
        try
        {
            // LARGER and SMALLER parse their numbers inside the tree, so a bad number surfaces
            // here as NumberFormatException.
            criteria = parseList(keys_, pos);
        }
        catch (NumberFormatException e)
        {
            throw new IfsException(74012);
        }

        StringBuffer reply = new StringBuffer("* SEARCH");
        // The sequence number of a message is its index in this list plus one. For example, index
        // 0 is message 1.
        Vector mailList = connection.mailbox_.getMailList();
        for (int i = 0; i < mailList.size(); i++)
        {
            ImapMessage message = (ImapMessage) mailList.elementAt(i);
            if (matchesAll(criteria, message))
                reply.append(" ").append(uidFlag ? message.getUid() : i + 1);
        }
        if (DEBUG) printDebug(reply.toString());
        // Only the untagged result is sent here; the method returns true after writing it.
        connection.sendAsIs(reply + "\r\n");
        return true;
    }
}
