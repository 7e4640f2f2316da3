package oracle.ifs.protocols.email.server;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.Vector;

import oracle.ifs.common.AttributeValue;
import oracle.ifs.common.ContentStreamSerializer;
import oracle.ifs.common.IfsException;
import oracle.ifs.common.ObjectReferenceAttributeValue;
import oracle.ifs.protocols.email.beans.BodyPart;
import oracle.ifs.protocols.email.parser.CountingFilterInputStream;
import oracle.ifs.protocols.email.parser.MessageParserInterface;
import oracle.ifs.protocols.email.parser.MessagePartInputStream;
import oracle.ifs.protocols.email.parser.ParserAddressList;
import oracle.ifs.server.OperationState;
import oracle.ifs.server.S_Attribute;
import oracle.ifs.server.S_ClassObject;
import oracle.ifs.server.S_LibraryObjectData;
import oracle.ifs.server.S_LibraryObjectDefinition;
import oracle.ifs.server.S_LibrarySession;
import oracle.ifs.server.S_TieDocument;

/**
 * This class implements the Rfc822Message class
 * 
 */
public class S_Rfc822Message extends S_TieDocument
  implements MessageParserInterface
{
  // Constants for the supported keywords of the parse.
  private static final int  KEY_NONE	  =  0;
  private static final int  KEY_TO	  =  1;
  private static final int  KEY_CC	  =  3;
  private static final int  KEY_BCC	  =  5;
  private static final int  KEY_FROM	  =  7;
  private static final int  KEY_SUBJECT   =  8;
  private static final int  KEY_DATE      = 10;
  private static final int  KEY_SENDER    = 11;

  /**
   * Maps upper-case header names to the KEY_ numbers passed back to process(Integer, String,
   * Dictionary); other headers map to nothing.
   */
  private static Hashtable keywordHash_ = new Hashtable();
  private static SimpleDateFormat[] dateFormatter_;
  private static String localzone_;

  private S_ClassObject msgClass_;
  private String subject_;
  private Vector headerVector_;
  private S_LibraryObjectDefinition def_;
  private BodyPart rootBodyPart_;

  private S_LibrarySession session_;

  static
  {
    keywordHash_.put("TO",   new Integer(KEY_TO));
    keywordHash_.put("CC",   new Integer(KEY_CC));
    keywordHash_.put("BCC",  new Integer(KEY_BCC));
    keywordHash_.put("FROM", new Integer(KEY_FROM));
    keywordHash_.put("SUBJECT", new Integer(KEY_SUBJECT));
    keywordHash_.put("DATE", new Integer(KEY_DATE));
    keywordHash_.put("SENDER", new Integer(KEY_SENDER));

    TimeZone ut = new SimpleTimeZone(0 * 60 * 60 * 1000, "UT");
    TimeZone gmt = new SimpleTimeZone(0 * 60 * 60 * 1000, "GMT");
    TimeZone est = new SimpleTimeZone(-5 * 60 * 60 * 1000, "EST");
    TimeZone edt = new SimpleTimeZone(-4 * 60 * 60 * 1000, "EDT");
    TimeZone cst = new SimpleTimeZone(-6 * 60 * 60 * 1000, "CST");
    TimeZone cdt = new SimpleTimeZone(-5 * 60 * 60 * 1000, "CDT");
    TimeZone mst = new SimpleTimeZone(-7 * 60 * 60 * 1000, "MST");
    TimeZone mdt = new SimpleTimeZone(-6 * 60 * 60 * 1000, "MDT");
    TimeZone pst = new SimpleTimeZone(-8 * 60 * 60 * 1000, "PST");
    TimeZone pdt = new SimpleTimeZone(-7 * 60 * 60 * 1000, "PDT");

    TimeZone tzA = new SimpleTimeZone(-1 * 60 * 60 * 1000, "A");
    TimeZone tzB = new SimpleTimeZone(-2 * 60 * 60 * 1000, "B");
    TimeZone tzC = new SimpleTimeZone(-3 * 60 * 60 * 1000, "C");
    TimeZone tzD = new SimpleTimeZone(-4 * 60 * 60 * 1000, "D");
    TimeZone tzE = new SimpleTimeZone(-5 * 60 * 60 * 1000, "E");
    TimeZone tzF = new SimpleTimeZone(-6 * 60 * 60 * 1000, "F");
    TimeZone tzG = new SimpleTimeZone(-7 * 60 * 60 * 1000, "G");
    TimeZone tzH = new SimpleTimeZone(-8 * 60 * 60 * 1000, "H");
    TimeZone tzI = new SimpleTimeZone(-9 * 60 * 60 * 1000, "I");
    // J not used.
    TimeZone tzK = new SimpleTimeZone(-10 * 60 * 60 * 1000, "K");
    TimeZone tzL = new SimpleTimeZone(-11 * 60 * 60 * 1000, "L");
    TimeZone tzM = new SimpleTimeZone(-12 * 60 * 60 * 1000, "M");
    TimeZone tzN = new SimpleTimeZone(1 * 60 * 60 * 1000, "N");
    TimeZone tzO = new SimpleTimeZone(2 * 60 * 60 * 1000, "O");
    TimeZone tzP = new SimpleTimeZone(3 * 60 * 60 * 1000, "P");
    TimeZone tzQ = new SimpleTimeZone(4 * 60 * 60 * 1000, "Q");
    TimeZone tzR = new SimpleTimeZone(5 * 60 * 60 * 1000, "R");
    TimeZone tzS = new SimpleTimeZone(6 * 60 * 60 * 1000, "S");
    TimeZone tzT = new SimpleTimeZone(7 * 60 * 60 * 1000, "T");
    TimeZone tzU = new SimpleTimeZone(8 * 60 * 60 * 1000, "U");
    TimeZone tzV = new SimpleTimeZone(9 * 60 * 60 * 1000, "V");
    TimeZone tzW = new SimpleTimeZone(10 * 60 * 60 * 1000, "W");
    TimeZone tzX = new SimpleTimeZone(11 * 60 * 60 * 1000, "X");
    TimeZone tzY = new SimpleTimeZone(12 * 60 * 60 * 1000, "Y");

    dateFormatter_ = new SimpleDateFormat[4];

    // Note: The RFC822 format for date is very loose, so we add accomodations to
    // include time with no seconds, and dates with no day of week.
    dateFormatter_[0] = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z");
    // Together these accept the day of week and the seconds each as optional. Forms with a day of
    // week are tried first.
    dateFormatter_[1] = new SimpleDateFormat("dd MMM yyyy HH:mm:ss z");
    dateFormatter_[2] = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm z");
    dateFormatter_[3] = new SimpleDateFormat("dd MMM yyyy HH:mm z");

    // The leading space separates the appended zone ID from the time, so the "z" field can match
    // strings that have no zone of their own.
    localzone_ = " " + TimeZone.getDefault().getID();
  }

  /** 
   * Maximum length of a stored header line.
   */
  static         int                  avStringColumnSize_  = 1000;

  // Cache of the maximum data length per attribute name.
  private static         Hashtable attrLengthHash    = null;

  /**
   * Constructor that doesn't do much interesting stuff.
   */
  public S_Rfc822Message(S_LibrarySession session, S_LibraryObjectData node)
      throws IfsException
  {
      super(session, node);
      session_ = session;
      // Used by setAttribute to look up the DATALENGTH of message attributes.
      msgClass_ = session.getClassObjectByName("RFC822MESSAGE");
      headerVector_ = new Vector();
  }

  /**
   * Constructor that doesn't do much interesting stuff.
   */
  public S_Rfc822Message(S_LibrarySession session, Long classId)
      throws IfsException
  {
      super(session, classId);
      session_ = session;
      msgClass_ = session.getClassObjectByName("RFC822MESSAGE");
      headerVector_ = new Vector();
  }

    /**
     * A required access point for Versionable.  RFC822Message always 
     * does versioning.
     */
    public boolean isVersionable()
        throws IfsException
    {
        trace( 1, 8, "S_Rfc822Message.isVersionable" );
        // Always true; no state of the message is checked.
        return true;
    }

    /**
     * This is called during an insert(), allowing this method to run
     * custom code.   
     * In this case, we are parsing the content of the document, and
     * will allow the methods in this class to do the necessary
     * setting of values into the definition "def", to be inserted below.
     * We also build the body part tree while the content is read.
     */
    protected void extendedPreInsert(
        OperationState os,
        S_LibraryObjectDefinition def)
        throws IfsException
    {
        InputStream fis = null;
        
        // Extract content from the content object side of things in the def.
        S_LibraryObjectDefinition cdef =
            (S_LibraryObjectDefinition)
                def.getSystemOption("ContentObjectDefinition");
        if (null != cdef)
        {
            // def_ and rootBodyPart_ are set only for the duration of super.extendedPreInsert,
            // which reads the wrapped stream; the process callbacks write through def_ and so
            // depend on this window.
            rootBodyPart_ = new BodyPart();
            ContentStreamSerializer css =
                (ContentStreamSerializer)
                    cdef.getSystemOption("ContentStream");
            InputStream is = css.getContentStream();
            CountingFilterInputStream cis =
                new CountingFilterInputStream(is);
            // The parser sits between the stored stream and its reader, so headers and body parts
            // are handed to this object's process methods as the content is read.
            fis =
                new MessagePartInputStream(
                    cis, this, rootBodyPart_, keywordHash_);
            css.setContentStream(fis);
            def_ = def;
        }
        try
        {
        super.extendedPreInsert(os, def);
        }
        finally
        {
        // Cleared so the definition and body part tree are not held once the insert has been
        // prepared, also when it failed.
        def_ = null;
        rootBodyPart_ = null;
        try
        {
            // If we never went into the content, we don't have an
            // fis to close.
            if (null != fis) fis.close();
        }
        catch (IOException ioex){}
        }
    }

  public void process(String keyword, String parameters)
  {
    String leaderString = keyword + ": ";
    int leaderStringLength = leaderString.length();
    if (leaderStringLength + parameters.length() >= avStringColumnSize_)
    {
        // Example: "SUBJECT: " is 9 chars, so the value is cut to 1000 - 9 - 1 = 990 chars and the
        // stored line is 999 chars.
        parameters = parameters.substring(0, avStringColumnSize_ - leaderStringLength - 1);
    }
    headerVector_.addElement(leaderString + parameters);
  }

  public void process(Integer  keywordNumber, String parameter,  Dictionary parameterTable)
      throws IfsException
  {
    // A null number means the header is not in keywordHash_; it is only kept as a header line.
    if (keywordNumber == null) {
      return;
    }

    switch(keywordNumber.intValue()) 
    {
    case KEY_TO:
      def_.setUserSetAttribute("TOADDRESS", makeArrayList(parameter));
      break;
    case KEY_CC:
      def_.setUserSetAttribute("CCADDRESS", makeArrayList(parameter));
      break;
    case KEY_BCC:
      def_.setUserSetAttribute("BCCADDRESS", makeArrayList(parameter));
      break;
    case KEY_SENDER:
      def_.setUserSetAttribute("SENDER", makeArrayList(parameter));
      break;
    case KEY_FROM:
      // FROM is parsed into an address array like TO, CC, BCC and SENDER.
      def_.setUserSetAttribute("FROMADDRESS", makeArrayList(parameter));
      break;
    case KEY_SUBJECT:
      subject_ = parameter;
      // The subject is cut to the attribute's DATALENGTH before it is stored.
      setAttribute("SUBJECT", subject_, def_, msgClass_);
      break;
    case KEY_DATE:
      {
        Date d;
        // A date no format can parse leaves RFC822DATE unset; it does not fail the insert.
        if ((d = parseRfc822Date(parameter)) != null)
        {
            def_.setUserSetAttribute("RFC822DATE", AttributeValue.newAttributeValue(d));
        }
      }
      break;
    default:

      break;
    }

  }

  public void process()
      throws IfsException
  {
      S_LibraryObjectDefinition s_cod =
          (S_LibraryObjectDefinition)
              def_.getSystemOption("ContentObjectDefinition");

      // This is the BODYPARTREFERENCE that S_Rfc822ContentObject reads to rebuild its indexed
      // content.
      ObjectReferenceAttributeValue orav =
          new ObjectReferenceAttributeValue("BODYPARTREFERENCE", rootBodyPart_);
      s_cod.setReferenceAttribute(orav);

      // Header lines are stored in the order they were processed.
      String[] headerArray = new String[headerVector_.size()];
      Enumeration enumeration = headerVector_.elements();
      int i = 0;
      while(enumeration.hasMoreElements())
      {
          headerArray[i] = (String)enumeration.nextElement();
          i++;
      }
      def_.setUserSetAttribute("RFC822HEADER", AttributeValue.newAttributeValue(headerArray));
  }

  
  public void process(int byteCount, int lineCount)
  {
  }

  // Parses an address list header into a string array attribute value.
  private AttributeValue makeArrayList(String parameter)
      throws IfsException
  {
    String[] array;

    Vector tokens = new ParserAddressList(parameter);

    AttributeValue retval = null;
    Enumeration tenum;

    // A header with no addresses gives an empty array, not a null value.
    if (tokens.size() >= 1) 
    {
        array = new String[tokens.size()];
        tenum = tokens.elements();
        int i = 0;
        while(tenum.hasMoreElements())
        {
          String curAddr = (String) tenum.nextElement();
            array[i] = curAddr;
            i++;
        }
    }
    else 
    {
        array = new String[0];
    }
    retval = AttributeValue.newAttributeValue(array);
    return retval;
  }

  /**
   * Parses an RFC822 date, trying each format first as given and then
   * with the local time zone appended. The formatters are shared, so one thread parses at a time.
   */
  protected static synchronized Date parseRfc822Date(String dateStr)
  {
    Date result = null;
    ParsePosition pp = new ParsePosition(0);
    if (((result = dateFormatter_[0].parse(dateStr,pp)) == null) &&
      ((result = dateFormatter_[1].parse(dateStr,pp)) == null) &&
      ((result = dateFormatter_[2].parse(dateStr,pp)) == null) &&
      ((result = dateFormatter_[3].parse(dateStr,pp)) == null) ) 
    {
      // Reached only when no format matched as given; retries with the local zone ID for dates
      // without a zone.
      if (((result = dateFormatter_[0].parse(dateStr + localzone_,pp)) == null) &&
        ((result = dateFormatter_[1].parse(dateStr + localzone_,pp)) == null) &&
        ((result = dateFormatter_[2].parse(dateStr + localzone_,pp)) == null) ) 
      {
        result = dateFormatter_[3].parse(dateStr + localzone_,pp);
      }
    }
    return result;
  }
  
  private void setAttribute(String name, String parameter, S_LibraryObjectDefinition mdef, S_ClassObject classObj)
  throws IfsException
  {
    int len = parameter.length();
    // Created on first use; entries are never removed.
    if (attrLengthHash == null) 
    {
      attrLengthHash = new Hashtable();
    }
                       
    Integer maxLength;
    if ((maxLength = (Integer) attrLengthHash.get(name)) == null) 
    {
      // The DATALENGTH is read from the class metadata only on the first use of each name; later
      // calls use the cache.
      S_Attribute attr = classObj.getEffectiveClassAttributes(name);
      AttributeValue attrVal = attr.getAttributeByUpperCaseName("DATALENGTH");
      maxLength = attrVal.getIntegerObject(session_);
      attrLengthHash.put(name,maxLength);
    }
                   
    // Example: with a DATALENGTH of 200, a 250-char value keeps its first 200 chars.
    if (len > maxLength.intValue())
    {
      parameter = parameter.substring(0,maxLength.intValue());
    }
    mdef.setUserSetAttribute(name, AttributeValue.newAttributeValue(parameter));
  }
}
