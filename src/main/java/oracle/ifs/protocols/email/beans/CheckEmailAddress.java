package oracle.ifs.protocols.email.beans;

public class CheckEmailAddress
{
   // The characters that cannot be used in an e-mail address.
   // This list contains charaters which cannot be used by either
   // iFS or SMTP.  This list will be appended with other 
   // characters that cannot be used naturally by iFS (ie ' ')
   private static final char[] standardInvalidChars =
         {
               '<',
               '>',
               '|',
               '!',
               '[',
               ']',
               ',',
               ';',
               '\"',
               '\\',
               '/'
         };

   // The characters that cannot be used in an e-mail address.
   // This list contains charaters which cannot be used by iFS.
   private static final char[] extraInvalidCharsForiFS =
         {
               ' '
         };

   // The characters that must be used in an e-mail address, 
   private static final char[] requiredChars =
         {
               '@',
               '.'
         };

   /**
    * Check an e-mail address for valid characters. For instance
    * white space cannot be used within an e-mail address.
    * @param emailAddress - an e-mail address
    * @return - true if the e-mail address has valid characters;
    *           otherwise false.
    */
   public static boolean validateEmailAddress(String emailAddress)
   {
      // Check for unallowed characters
      if (chkForRequiredCharacters(emailAddress) == false)
         return false;

      // Required characters are checked before forbidden ones; either failure returns false.
      if (chkForInvalidCharacters(emailAddress) == false)
         return false;

      return true;
   }

   private static boolean chkForRequiredCharacters(String emailAddress)
   {
      for (int i = 0; i < requiredChars.length; i++)
      {
         // Comparing the first and last index rejects a second '@'.
         if (emailAddress.indexOf(requiredChars[i]) == -1)
            return false;
         else if (requiredChars[i] == '@'
               && emailAddress.indexOf(requiredChars[i]) != emailAddress.lastIndexOf(requiredChars[i]))
            return false;
      }
      return true;
   }

   private static boolean chkForInvalidCharacters(String emailAddress)
   {
      // Check for standard invalid chars
      for (int i = 0; i < standardInvalidChars.length; i++)
      {
         if (emailAddress.indexOf(standardInvalidChars[i]) != -1)
            return false;
      }

      // Check for extra chars not allowd by iFS
      for (int i = 0; i < extraInvalidCharsForiFS.length; i++)
      {
         if (emailAddress.indexOf(extraInvalidCharsForiFS[i]) != -1)
            return false;
      }

      // Check for bytes outside the printable ASCII range
      byte[] address = emailAddress.getBytes();
      // getBytes uses the platform default charset. Because Java bytes are signed, any byte of 128
      // or above is negative and fails the first test, and DEL (127) fails the second, so
      // non-ASCII characters are rejected.
      for (int i = 0; i < address.length; i++)
      {
         // Check if the number is within in the ASCII rang (decimal 32 - 126)
         if ((address[i] < 32) || (address[i] >= 127))
            return false;
      }

      return true;
   }

   /**
    * Method returns an array of standard keywords (characters) which are not allowed in 
    * email addresses for SMTP. 
    *   Note that this list is not complete and there are other potential 
    *   illegal characters, but as a rule - alphabetic, numeric, and other special
    *   characters are allowed.
    */
   static public char[] getListOfStandardInvalidCharacters()
   {
      // This returns the internal array itself, so a caller changing it changes what
      // validateEmailAddress rejects. The same applies to getListOfExtraInvalidCharacters.
      return standardInvalidChars;
   }

   /**
    * Method returns an array of extra keywords (characters) which are not allowed in 
    * email addresses for iFS. 
    *   Note that this list is not complete and there are other potential 
    *   illegal characters, but as a rule - alphabetic, numeric, and other special
    *   characters are allowed.
    */
   static public char[] getListOfExtraInvalidCharacters()
   {
      return extraInvalidCharsForiFS;
   }

}
