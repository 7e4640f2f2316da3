package oracle.ifs.protocols.email.nls;

import java.io.UnsupportedEncodingException;

import javax.mail.internet.MimeUtility;

/**
 * Header text for IMAP responses, which carry 7-bit text only. Text holding characters outside
 * US-ASCII becomes RFC 2047 encoded words in UTF-8, for example "Grüße" becomes
 * "=?UTF-8?Q?Gr=C3=BC=C3=9Fe?="; US-ASCII text, including text already made of encoded words,
 * is returned unchanged.
 */
public class ImapEncodedWord
{
  /**
   * Encodes one header value; null gives null.
   */
  public static String encode(String value)
  {
    if (value == null)
      return (null);
    try
    {
      return (MimeUtility.encodeText(value, "UTF-8", null));
    }
    catch (UnsupportedEncodingException e)
    {
      // Every Java runtime supports UTF-8.
      return (value);
    }
  }
}
