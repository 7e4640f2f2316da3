package oracle.ifs.protocols.email.resources;

import java.util.ListResourceBundle;

/**
 *<p>
 *
 * EmailResources contains the Email messages and
 * tokens in English
 *
 *</p>
 */

public class EmailResources extends ListResourceBundle
{

   /**
    * Get the resource contents
    *
    * @returns Object array containing resource contents
    */

   public Object[][] getContents()
   {
      // ListResourceBundle calls this once when the bundle loads, so every lookup reads this one
      // shared static table.
      return s_Contents;
   }

   /**
    * The base bundle: the locale bundles fall back to it for any key they lack. {0} is where the
    * caller's first argument is placed.
    */
   protected static final Object[][] s_Contents =
   {

      {"IFS-74000", "NoSelect is set."},
      {"IFS-74001", "Character <{0}> is in an invalid position."},
      {"IFS-74002", "Alphanumeric character <{0}> is in an invalid position."},
      {"IFS-74003", "Digit <{0}> is in an invalid position."},
      {"IFS-74004", "The address is incomplete."},
      {"IFS-74005", "Too many levels of aliases."},
      {"IFS-74006", "The address has no domain part."},
      {"IFS-74007", "Could not parse the date string <{0}>. The format is dd-Mmm-yy or dd-Mmm-yyyy."},
      {"IFS-74008", "Unknown host"},
      {"IFS-74009", "Unexpected error: {0}"},
      {"IFS-74010", "This body part could not be parsed. Ask the sender to send it again."},
      {"IFS-74011", "A To, Cc or Bcc header must be present."},
      {"IFS-74012", "Invalid syntax"},
      {"IFS-74013", "Invalid argument"},
      {"IFS-74014", "Invalid flag"},
      {"IFS-74015", "Unknown command"},
      {"IFS-74016", "Invalid message sequence"},
      {"IFS-74017", "The configuration parameter <{0}> has an invalid or unsupported value."},
      {"IFS-74018", "The section text specifier is invalid."},
      {"IFS-74019", "Insufficient storage." }
   };
}
