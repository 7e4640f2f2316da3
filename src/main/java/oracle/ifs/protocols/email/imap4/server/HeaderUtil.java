package oracle.ifs.protocols.email.imap4.server;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

import oracle.ifs.protocols.email.beans.BodyPart;
import oracle.ifs.protocols.email.nls.ImapEncodedWord;
import oracle.ifs.protocols.email.parser.ParserAddressList;

/**
* The Header Utility class
**/

public class HeaderUtil
{
   static final int STATE_START   = 0;
   static final int STATE_ESCAPE  = 1;
   static final int STATE_QUOTE   = 2;
   static final int STATE_COMMENT = 3;
   static final int STATE_NAME    = 4;
   static final int STATE_VALUE   = 5;

   /********************************************************************
   * Parse the specified header line for parameters. Removes comments,
   * quotes, etc. Returns a parameter list in params. Also returns a
   * stripped down value that excludes the ';' and the parameter list.
   *
   * @param    inputLine    The header line to parse
   * @param    params    The list of paramaters from the line
   * @return    A trimmed down line with comments, quotes, etc removed
   *********************************************************************
   **/
                                                                                
   static String parseParams(String inputLine, ImapTokenize params )
   {
      // The two stacks are always pushed and popped together. Each popped state is paired with the
      // buffer that was active when that state was entered.
      Stack stateStack        = new Stack( );
      Stack bufferStack    = new Stack( );
      StringBuffer result        = new StringBuffer( );
      StringBuffer name        = new StringBuffer( );
      StringBuffer value        = new StringBuffer( );
      StringBuffer comment    = new StringBuffer( );

      // The added newline is a sentinel. It makes the last name or value go through the ';'/'\n'
      // cases, so it is added to params like one that ends in ';'. A newline already inside the
      // line also ends a name or value.
      inputLine            = inputLine + "\n";
                                                                                
      // The state is a boxed Integer so it can be pushed on the raw Stack. The switch works on its
      // unboxed value.
      Integer state = new Integer( STATE_START );
      // Text before the first plain ';' goes to result, and text after it goes to the name and
      // value buffers.
      StringBuffer curBuffer = result;

      for( int index = 0 ; index < inputLine.length( ) ; index++ )
      {
         char chr =inputLine.charAt( index );

         switch( state )
         {
            case STATE_START:
                switch( chr )
                {
                    case ';':
                        // No branch returns to STATE_START after this. A pop only restores NAME or
                        // VALUE once past this point, so nothing after the first plain ';' reaches
                        // result.
                        state = new Integer( STATE_NAME );
                        curBuffer = name;
                        break;
                    case '\\':
                        stateStack.push( state );
                        bufferStack.push( curBuffer );
                        state = new Integer( STATE_ESCAPE );
                        break;
                    case '(':
                        stateStack.push( state );
                        bufferStack.push( curBuffer );
                        state = new Integer( STATE_COMMENT );
                        curBuffer = comment;
                        break;
                    case '\"':
                        stateStack.push( state );
                        bufferStack.push( curBuffer );
                        state = new Integer( STATE_QUOTE );
                        break;
                    default:
                        curBuffer.append( chr );
                        break;
                }
                break;

            // An escaped character is taken literally into the buffer that was active before the
            // backslash. The state before the backslash is then restored.
            case STATE_ESCAPE:
                curBuffer.append( chr );
                state = (Integer) stateStack.pop( );
                curBuffer = (StringBuffer) bufferStack.pop( );
                break;

            // Characters here go nowhere, and the comment buffer is never read. A nested '('
            // pushes one more level, and ')' goes back to the state before its '('.
            case STATE_COMMENT:
                switch( chr )
                {
                    case ')':
                        state = (Integer) stateStack.pop( );
                        curBuffer = (StringBuffer) bufferStack.pop( );
                        break;
                    case '\\':
                        stateStack.push( state );
                        bufferStack.push( curBuffer );
                        state = new Integer( STATE_ESCAPE );
                        break;
                    case '(':
                        stateStack.push( state );
                        bufferStack.push( curBuffer );
                        state = new Integer( STATE_COMMENT );
                        curBuffer = comment;
                        break;
                    case '\"':
                        stateStack.push( state );
                        bufferStack.push( curBuffer );
                        state = new Integer( STATE_QUOTE );
                        break;
                    default:
                        break;
                }
                break;

            // Entering a quote leaves curBuffer unchanged, so the quoted text lands in the
            // enclosing buffer without its quotes. ';', '=' and '(' have no special meaning inside
            // a quote.
            case STATE_QUOTE:
                switch( chr )
                {
                    case '\\':
                        stateStack.push( state );
                        bufferStack.push( curBuffer );
                        state = new Integer( STATE_ESCAPE );
                        break;
                    case '\"':
                        state = (Integer) stateStack.pop( );
                        curBuffer = (StringBuffer) bufferStack.pop( );
                        break;
                    default:
                        curBuffer.append( chr );
                        break;
                }
                break;

            case STATE_NAME:
                switch( chr )
                {
                    // Blanks are dropped inside names only. Values keep them, so "; charset = x"
                    // gives the name "charset" and the value " x".
                    case '\t':
                    case ' ':
                        break;
                    case '=':
                        // This name is stored as written, while a name with no '=' is uppercased.
                        params.addElement( name.toString( ) );
                        value = new StringBuffer( );
                        curBuffer = value;
                        state = new Integer( STATE_VALUE );
                        break;
                    case ';':
                        //Fall through
                    case '\n':
                        // A name with no '=' adds a single element, so params does not always hold
                        // name/value pairs. For "a; b; c=d", params is B, c, d. An empty name, as
                        // in "a;;b" or a trailing ';', adds "".
                        params.addElement( name.toString( ).toUpperCase( ) );
                        name = new StringBuffer( );
                        curBuffer = name;
                        break;
                    case '\\':
                        stateStack.push( state );
                        bufferStack.push( curBuffer );
                        state = new Integer( STATE_ESCAPE );
                        break;
                    case '(':
                        stateStack.push( state );
                        bufferStack.push( curBuffer );
                        state = new Integer( STATE_COMMENT );
                        curBuffer = comment;
                        break;
                    case '\"':
                        stateStack.push( state );
                        bufferStack.push( curBuffer );
                        state = new Integer( STATE_QUOTE );
                        break;
                    default:
                        curBuffer.append( chr );
                        break;
                }
                break;

            case STATE_VALUE:
                switch( chr )
                {
                    case ';':
                        //Fall through
                    case '\n':
                        // For "text/plain; charset=\"us-ascii\"; format=flowed", result is
                        // "text/plain" and params is charset, us-ascii, format, flowed.
                        params.addElement( value.toString( ) );
                        name = new StringBuffer( );
                        value = new StringBuffer( );
                        curBuffer = name;
                        state = new Integer( STATE_NAME );
                        break;
                    case '\\':
                        stateStack.push( state );
                        bufferStack.push( curBuffer );
                        state = new Integer( STATE_ESCAPE );
                        break;
                    case '(':
                        stateStack.push( state );
                        bufferStack.push( curBuffer );
                        state = new Integer( STATE_COMMENT );
                        curBuffer = comment;
                        break;
                    case '\"':
                        stateStack.push( state );
                        bufferStack.push( curBuffer );
                        state = new Integer( STATE_QUOTE );
                        break;
                    default:
                        curBuffer.append( chr );
                        break;
                }
                break;

            default:
                break;

         }
      }
      // A name is left pending here only when the line ends inside an unclosed quote, comment or
      // escape.
      if( name.length( ) > 0 )
      {
          params.addElement( name.toString( ).toUpperCase( ) );
          params.addElement( value.toString( ) );
      }

      return result.toString( );
   }

   /********************************************************************
   * Get a header field specified by fieldName from the header dictionary.
   *
   * @param    headers        The header dictionary to get the field from.
   * @param    fieldName    The name of the field to get
   * @param    bNull        If true, null is returned if the field is not found.
   *                            If false, "\r\n" is returned.
   * @return    A string with the specified field, or "\r\n" or null if not found.
   *********************************************************************
   **/

    static String getHeaderField( Dictionary headers, String fieldName, boolean bNull )
   {
        String value = null;
                                                                                
        // The lookup key is uppercased, so the dictionary must hold uppercase keys.
        value = (String) headers.get( fieldName.toUpperCase( ) );
        if( value == null )
        {
            if( bNull == true )
            {
                return null;
            }
            else
            {
               // With bNull false, a missing field gives a bare CRLF and never null.
               return  "\r\n";
            }
        }
        return value;
   }

    static String getHeaderField( BodyPart bp, String fieldName, boolean bNull )
    {
        Dictionary header = bp.getHeaderDictionary( );
                                                                                
        return getHeaderField( header, fieldName, bNull );
    }

   /********************************************************************
   * Get the specified header fields from the body part. If invert is
   * false, the returned list includes only fields that are on the
   * fields list.
   *
   * If invert is true, all fields EXCEPT those on the fileds list are
   * included in the returned list. If the fields list is empty, all fields are
   * included.
   *
   * @param        bp    The bodypart to be examined
   * @param    invert    Invert the field list to exclude fields on the list
   * @param    fields    A list of fields to be exlucded/included
   * @return    A string with the specified fields, or null if the body part has no headers
   *********************************************************************
   **/

   static String getHeaderFields( BodyPart bp, boolean invert, Vector fields )
   {
      // getHeaderDictionary must return a Hashtable here, or the cast throws before the null check
      // below.
      Hashtable header = (Hashtable) bp.getHeaderDictionary( );
      String    value = null;
      String    key = null;
      String    result = "";
      boolean   addField = false;

      Hashtable fieldList = new Hashtable( );

      if( header == null )
      {
         return null;
      }
      for( Enumeration e = fields.elements( ) ; e.hasMoreElements( ) ; )
      {
         String fieldName = (String) e.nextElement( );
         // Requested names are uppercased, but header keys are compared as stored. A field matches
         // only if its dictionary key is uppercase.
         fieldList.put( fieldName.toUpperCase( ), fieldName );
      }

      // Hashtable enumeration order is unspecified, so the fields do not come out in message
      // order.
      for( Enumeration e = header.keys( ) ; e.hasMoreElements( ) ; )
      {
         key = (String) e.nextElement( );
         if( fieldList.get( key ) != null )
         {
            addField = !invert;
         }
         else
         {
            addField = invert;
         }
         if( addField == true )
         {
            value = (String) header.get( key );

            //assuming subject, to, from, sender, cc, in reply to are encoded
            if( key.equalsIgnoreCase( "SUBJECT" ) ||
                key.equalsIgnoreCase( "TO" ) ||
                key.equalsIgnoreCase( "FROM" ) ||
                key.equalsIgnoreCase( "SENDER" ) ||
                key.equalsIgnoreCase( "CC" ) ||
                key.equalsIgnoreCase( "IN-REPLY-TO" ) )
            {
                // Only these six fields are turned into encoded words. Every other value is copied
                // unchanged.
                value  = ImapEncodedWord.encode( value );
            }

            result += key + ": " + value + "\r\n";
         }
      }
      // The blank line ends the header block. If no field is selected, the result is just CRLF.
      result += "\r\n";
      return result;
   }

   /********************************************************************
   * Get the specified header from the body part
   *
   * @param        bp    The bodypart to be examined
   * @return    A string with all the headers for the specified body part
   *********************************************************************
   **/

   static String getHeader( BodyPart bp )
   {
      String           value   = null;
      Dictionary     header  = null;
      String           key = null;
      String           headerStr = "";

      if( bp == null )
      {
         return headerStr;
      }

      if( (header = bp.getHeaderDictionary( )) != null )
      {
          
         for( Enumeration e = header.keys( ) ; e.hasMoreElements( ) ; )
         {
            key = (String) e.nextElement( );
            value = (String) header.get( key );
                                                                                
            // Every value is encoded here. Unlike getHeaderFields, no closing blank line is added.
            value  = ImapEncodedWord.encode( value );
            headerStr += key + ": " + value + "\r\n";
         }
         return headerStr;
      }
      return headerStr;
   }

   /********************************************************************
   * Parses an address header value; returns null for a null or empty value.
   *********************************************************************
   **/

   static ParserAddressList parseAddressList( String addresses )
   {
      ParserAddressList list = null;
      if( addresses != null && addresses.length( ) > 0)
      {
         list = new ParserAddressList( addresses );
      }
      return list;
   }

   /********************************************************************
   * Parses the message and returns an object that can be used
   * to emit the message envelope.
   *
   * @param    bp    The message who's envelope is to be emitted.
   * @return    A Tokenizer object that can be used to emit the message envelope.
   *********************************************************************
   **/

   static ImapTokenize getEnvelope( BodyPart bp )
   {
      String        value = null;
      ParserAddressList addrList = null;
      ParserAddressList FromList = null;
      Dictionary    header = null;

      // A null body part or header dictionary gives an empty list with no elements.
      ImapTokenize result = new ImapTokenize( );

      if( bp == null )
      {
         return result;
      }

      if( (header = bp.getHeaderDictionary( )) != null )
      {
         // The ten elements follow the IMAP ENVELOPE order: date, subject, from, sender, reply-to,
         // to, cc, bcc, in-reply-to, message-id. A missing field still adds an element so later
         // positions stay in place.
         value = (String) header.get( "DATE" );
         result.addElement( value );
         value = (String) header.get( "SUBJECT" );
         value  = ImapEncodedWord.encode( value );
         result.addElement( value );
         value = (String) header.get( "FROM" );
		 if (value != null) {
         FromList = parseAddressList( value );
         ImapUtil.encode( FromList );
         result.addElement( FromList );
		 } else {
		 	result.addElement(null);
		 }
         value = (String) header.get( "SENDER" );
		 if (value != null) {
         addrList = parseAddressList( value );
         ImapUtil.encode( addrList );
         result.addElement( addrList );
		 } else {
		 	// With no Sender, the From list is reused, as IMAP requires. This is the same object
		 	// and not a copy, and it is null if From is missing too.
		 	result.addElement(FromList);
         }
         // With no Reply-To, the same From list object is reused.
         value = (String) header.get( "REPLY-TO" );
		 if (value != null) {
         addrList = parseAddressList( value );
         ImapUtil.encode( addrList );
         result.addElement( addrList );
		 } else
		 	result.addElement(FromList);
         value = (String) header.get( "TO" );
		 if (value != null) {
         addrList = parseAddressList( value );
         ImapUtil.encode( addrList );
         result.addElement( addrList );
		 } else
		 	result.addElement(null);
         value = (String) header.get( "CC" );
		 if (value != null) {
         addrList = parseAddressList( value );
         ImapUtil.encode( addrList );
         result.addElement( addrList );
		 } else
		 	result.addElement(null);
         value = (String) header.get( "BCC" );
		 if (value != null) {
         addrList = parseAddressList( value );
         ImapUtil.encode( addrList );
         result.addElement( addrList );
		 } else
		 	result.addElement(null);
         value = (String) header.get( "IN-REPLY-TO" );
         // In-Reply-To is encoded, while Date and Message-ID are passed on raw.
         value  = ImapEncodedWord.encode( value );
         result.addElement( value );
         value = (String) header.get( "MESSAGE-ID" );
         result.addElement( value );
      }
      return result;
   }

   /********************************************************************
   * Examines the BodyPart and resolves the mime type string
   * and mime sub type string.
   *
   * Additionally, if this method is supplied a non null params
   * parameter, the contents of the header are parsed and the
   * parameters are emited to the params Tokenizer. The
   * Tokenizer object can then be emited as a paremater list
   * in the parenthesised list.
   *
   * @param    bp    The BodyPart to examine
   * @param    type    The mime type (assigned locally only)
   * @param    subtype    The mime sub type (assigned locally only)
   * @param    params    An returned parameter list.
   *********************************************************************
   **/

   static void resolveMimeType( BodyPart bp, String type,
                                String subtype, ImapTokenize params )
   {

      if( bp == null )
      {
         return;
      }

      String contentType = bp.getContentType( );

      if( contentType != null )
      {
         // "text/html" splits into "text" and "html". A missing token leaves type or subtype null.
         StringTokenizer st = new StringTokenizer( contentType, "/ \t" );

            type = st.hasMoreTokens( ) ? st.nextToken( ) : null;
            subtype = st.hasMoreTokens( ) ? st.nextToken( ) : null;
      }
            else
            {
                // With no Content-Type, the MIME default of text/plain is used.
                type = "TEXT";
            subtype = "PLAIN";
            }

      // The caller receives only the parameters. The stripped value returned by parseParams is
      // discarded.
      if( params != null )
      {
         parseParams( contentType, params );
      }
   }

   /********************************************************************
   * Extracts the content disposition parameters from the body part
   *
   * @param    bp    The body part who's headers are to be examined
   * @return    A Tokenizer object with the content disposition parameters
   *********************************************************************
   **/

   static ImapTokenize getContentDisposition( BodyPart bp )
   {
      ImapTokenize result = null;
      // bNull is true, so a missing header gives null rather than CRLF, which would otherwise be
      // parsed as a field.
      String contentDisposition = getHeaderField( bp, "Content-Disposition", true );

      if( contentDisposition != null )
      {
         result = new ImapTokenize( );
         parseParams( contentDisposition, result );
      }

      return result;
   }

   /********************************************************************
   * Extracts the content type parameters from the header dictionary
   *
   * @param    header    The headers to be examined
   * @return    A Tokenizer object with the content type parameters
   *********************************************************************
   **/

   static ImapTokenize getContentTypeParameter( Dictionary header )
   {

      ImapTokenize result = null;
      String contentTypeField = null;

      // A null or empty dictionary gives null, the same as a missing Content-Type.
      if( header != null && header.size( ) != 0 )
      {
         contentTypeField = getHeaderField( header, "Content-Type", true );
         if( contentTypeField != null )
         {
            result = new ImapTokenize( );
            parseParams( contentTypeField, result );
         }
         return result;
      }
      else
      {
         return null;
      }
   }
}
