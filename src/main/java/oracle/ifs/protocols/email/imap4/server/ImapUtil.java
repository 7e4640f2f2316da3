package oracle.ifs.protocols.email.imap4.server;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.TimeZone;

import oracle.ifs.protocols.email.nls.ImapEncodedWord;
import oracle.ifs.protocols.email.parser.ParserAddressList;

/**
 * Static helpers of the IMAP server: IMAP dates, and 7-bit address lists
 * for the ENVELOPE.
 */
class ImapUtil
{
  private static final String[] months_ =
    { "Jan", "Feb", "Mar", "Apr", "May", "Jun",
      "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };

  /**
   * Makes each address of the list 7-bit: a display name (or, without one,
   * a comment) holding non-ASCII characters is replaced by RFC 2047 encoded
   * words. The list is changed in place; null is allowed.
   */
  static void encode(ParserAddressList list)
  {
    if (list == null)
    {
      return;
    }
    for (int i = 0; i < list.size(); i++)
    {
      String address = (String)list.elementAt(i);
      if (address == null || isAscii(address))
      {
        continue;
      }
      int lt = address.lastIndexOf('<');
      if (lt >= 0)
      {
        // name <route-addr>
        String name = address.substring(0, lt).trim();
        if (name.length() >= 2 && name.charAt(0) == '"' && name.charAt(name.length() - 1) == '"')
        {
          name = "\"" + ImapEncodedWord.encode(name.substring(1, name.length() - 1)) + "\"";
        }
        else
        {
          name = ImapEncodedWord.encode(name);
        }
        list.setElementAt(name + " " + address.substring(lt), i);
      }
      else
      {
        // addr-spec (comment)
        int open = address.indexOf('(');
        int close = address.lastIndexOf(')');
        if (open >= 0 && close > open)
        {
          list.setElementAt(address.substring(0, open + 1)
                            + ImapEncodedWord.encode(address.substring(open + 1, close))
                            + address.substring(close), i);
        }
      }
    }
  }

  private static boolean isAscii(String s)
  {
    for (int i = 0; i < s.length(); i++)
    {
      if (s.charAt(i) > 0x7f)
      {
        return false;
      }
    }
    return true;
  }

  /**
   * Formats a date as an IMAP date-time, e.g. "17-Jul-1996 02:44:25 -0700",
   * in the server's time zone.
   */
  static String formatImapDate(Date date)
  {
    SimpleDateFormat format = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss Z", Locale.US);
    return format.format(date);
  }

  /**
   * Parses an IMAP date-time ("17-Jul-1996 02:44:25 -0700", the day may be
   * space padded) or an IMAP date ("1-Feb-1994", midnight in the server's
   * time zone; a two-digit year is taken as 1970-2069).
   * Returns null if the text is neither.
   */
  static Date parseDate(String dateString)
  {
    if (dateString == null)
    {
      return null;
    }
    try
    {
      StringTokenizer st = new StringTokenizer(dateString.trim(), " ");
      String datePart = st.nextToken();
      int dash1 = datePart.indexOf('-');
      int dash2 = datePart.lastIndexOf('-');
      if (dash1 <= 0 || dash2 <= dash1)
      {
        return null;
      }
      int day = Integer.parseInt(datePart.substring(0, dash1));
      String monthName = datePart.substring(dash1 + 1, dash2);
      int month = -1;
      for (int i = 0; i < months_.length; i++)
      {
        if (months_[i].equalsIgnoreCase(monthName))
        {
          month = i;
        }
      }
      String yearString = datePart.substring(dash2 + 1);
      int year = Integer.parseInt(yearString);
      if (yearString.length() == 2)
      {
        year += (year < 70) ? 2000 : 1900;
      }
      else if (yearString.length() != 4)
      {
        return null;
      }
      if (month < 0)
      {
        return null;
      }

      if (!st.hasMoreTokens())
      {
        // date only
        Calendar cal = new GregorianCalendar();
        cal.setLenient(false);
        cal.clear();
        cal.set(year, month, day);
        return cal.getTime();
      }

      // date-time: time and zone follow
      StringTokenizer time = new StringTokenizer(st.nextToken(), ":");
      int hour = Integer.parseInt(time.nextToken());
      int minute = Integer.parseInt(time.nextToken());
      int second = Integer.parseInt(time.nextToken());
      String zone = st.nextToken();
      if (time.hasMoreTokens() || st.hasMoreTokens() || zone.length() != 5
          || (zone.charAt(0) != '+' && zone.charAt(0) != '-'))
      {
        return null;
      }
      int offset = Integer.parseInt(zone.substring(1, 3)) * 60 + Integer.parseInt(zone.substring(3, 5));
      if (zone.charAt(0) == '-')
      {
        offset = -offset;
      }
      Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
      cal.setLenient(false);
      cal.clear();
      cal.set(year, month, day, hour, minute, second);
      return new Date(cal.getTimeInMillis() - offset * 60000L);
    }
    catch (NoSuchElementException e)
    {
      return null;
    }
    catch (IllegalArgumentException e)
    {
      // a number that does not parse, or a field out of range
      return null;
    }
  }
}
