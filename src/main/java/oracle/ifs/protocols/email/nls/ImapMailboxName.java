package oracle.ifs.protocols.email.nls;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Mailbox names in the modified UTF-7 of IMAP (RFC 3501 section 5.1.3). Printable US-ASCII other
 * than '&' stands for itself, '&' is written "&-", and every other run of characters is written
 * as '&', the modified base64 of its UTF-16 big-endian form (',' for '/', no padding), and '-'.
 * For example "Entwürfe" is "Entw&APw-rfe".
 */
public class ImapMailboxName
{
  /**
   * Decodes a mailbox name sent by a client into the name used in the repository.
   */
  public static String utf7Decode(String name)
  {
    StringBuffer result = new StringBuffer();
    int length = name.length();
    int i = 0;

    while (i < length)
    {
      char c = name.charAt(i++);
      if (c != '&')
      {
        result.append(c);
        continue;
      }

      // A shift without its closing '-' runs to the end of the name.
      int end = name.indexOf('-', i);
      if (end < 0)
        end = length;

      if (end == i)
      {
        result.append('&');
      }
      else
      {
        byte[] bytes = Base64.getDecoder().decode(name.substring(i, end).replace(',', '/'));
        result.append(new String(bytes, StandardCharsets.UTF_16BE));
      }
      i = end + 1;
    }
    return (result.toString());
  }

  /**
   * Encodes a repository name into the mailbox name sent to a client.
   */
  public static String utf7Encode(String name)
  {
    StringBuffer result = new StringBuffer();
    int length = name.length();
    int i = 0;

    while (i < length)
    {
      char c = name.charAt(i);
      if (c == '&')
      {
        result.append("&-");
        i++;
      }
      else if (c >= 0x20 && c <= 0x7E)
      {
        result.append(c);
        i++;
      }
      else
      {
        int start = i;
        while (i < length && (name.charAt(i) < 0x20 || name.charAt(i) > 0x7E))
          i++;
        byte[] bytes = name.substring(start, i).getBytes(StandardCharsets.UTF_16BE);
        result.append('&');
        result.append(Base64.getEncoder().withoutPadding().encodeToString(bytes).replace('/', ','));
        result.append('-');
      }
    }
    return (result.toString());
  }
}
