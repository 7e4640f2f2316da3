package oracle.ifs.protocols.email.smtp;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Vector;

public class SmtpReply  extends Vector {

   static final int POS_PRELIMINARY	    	  = 1;
   static final int POS_COMPLETION	    	  = 2;
   static final int POS_INTERMEDIATE    	  = 3;
   static final int NEG_COMPLETION_TRANSIENT     = 4;
   static final int NEG_COMPLETION_PERMANENT     = 5;

   static final int SYNTAX			= 0;
   static final int INFORMATION			= 1;
   static final int CONNECTIONS			= 2;
   static final int UNSPEC_1			= 3;
   static final int UNSPEC_2			= 4;
   static final int MAIL_SYSTEM			= 5;

   static final boolean testMode	= false;
   static final boolean DEBUG		= false;

   static BufferedReader stdin;

   String code;

   /**
    * The reply type.
    * Codes are returned in XYZ format, with X as the MOST significant
    * The highest digit has this definition:
    *      1 - Positive Preliminary reply
    *      2 - Positive Completion reply
    *      3 - Positive Intermediate reply
    *      4 - Transient Negative Completion reply
    *      5 - Permanent Negative Completion reply
   */

   int type;

   /**
    * The reply category.
    * Codes are returned in XYZ format,
    *   with Y as the SECOND most significant, and Z the least.
    *   The second digit has this definition:
    *      0 - Syntax
    *      1 - Information
    *      2 - Connections
    *      3 - Unspecified (yet)
    *      4 - Unspecified (still)
    *      5 - Mail System
   */
   
   int catagory;


   /**
    * The least significant digit; its meaning is nonspecific
    * and depends on the string entering the reply
    */
   int lastDigit;

   SmtpReply(BufferedReader fp_in) throws IOException {

      boolean last = false;
      while (!last) {
         String line = fp_in.readLine();
         if (line == null) throw new IOException();

    switch (line.charAt(0)) {
     case '1': type = POS_PRELIMINARY;
	 break;
     case '2': type = POS_COMPLETION;
	 break;
     case '3': type = POS_INTERMEDIATE;
	 break;
     case '4': type = NEG_COMPLETION_TRANSIENT;
	 break;
     case '5': type = NEG_COMPLETION_PERMANENT;
     default:
             }

    switch (line.charAt(1)) {
     case '0': catagory = SYNTAX;
	 break;
     case '1': catagory = INFORMATION;
	 break;
     case '2': catagory = CONNECTIONS;
	 break;
     case '3': catagory = UNSPEC_1;
	 break;
     case '4': catagory = UNSPEC_2;
	 break;
     case '5': catagory = MAIL_SYSTEM;
     default:
             }

    lastDigit = Character.digit(line.charAt(2), 10);

if (line.charAt(3) == ' ')   last = true; 
addElement(line.substring(4));	
    }
 }
}
