package oracle.ifs.protocols.email.parser;

import java.util.Enumeration;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Splits a header address list at top-level commas into trimmed address strings. Commas inside
 * quotes or comments stay part of the address.
 */
public class ParserAddressList extends Vector {

  private final static int INITIAL_STATE = 0;
  private final static int ESCAPE_STATE = 1;
  private final static int QUOTE_STATE = 2;
  private final static int PHRASE_STATE = 3;
  private final static int ROUTE_STATE = 4;
  private final static int ADDR_SPEC_STATE = 5;
  private final static int COMMENT_STATE = 6;

  private static String[] stateList = new String[7];
  static {
    stateList[INITIAL_STATE] = "INITIAL_STATE";
    stateList[ESCAPE_STATE] = "ESCAPE_STATE";
    stateList[QUOTE_STATE] = "QUOTE_STATE";
    stateList[PHRASE_STATE] = "PHRASE_STATE";
    stateList[ROUTE_STATE] = "ROUTE_STATE";
    stateList[ADDR_SPEC_STATE] = "ADDR_SPEC_STATE";
    stateList[COMMENT_STATE] = "COMMENT_STATE";
  }

  public ParserAddressList(String listString) {

	 int state = INITIAL_STATE;
	 String addressString = "";
	 Stack stateStack = new Stack();

	 listString += " ";   /* Pad the end of the string so that the
				 addresses parse correctly. */ 
  
	 StringTokenizer tokens = new StringTokenizer(listString, "()@ \t\"<,\\",
						   true);
	 
	 // Delimiters come back as single-character tokens; any other token is a run of plain text.
	 while (tokens.hasMoreTokens()) {
	   String token = tokens.nextToken();
	   
	   // Process the Escape State.
	   if (state == ESCAPE_STATE) {
		  // Whatever token follows a backslash is appended unchanged, even a delimiter, and the
		  // state from before the backslash is restored.
		  addressString += token;
		  state = ((Integer)stateStack.pop()).intValue();
		  continue;
	   }

	   // Process the tokens
	   switch (token.charAt(0)) {
	   case '(': 
	     addressString += token;
	     if (state != QUOTE_STATE) { // Parentheses inside double quoted
		                 // Strings don't start a comment.
		   stateStack.push(new Integer(state));
		   state = COMMENT_STATE;
	     }
	     break;
	   case ')':
	     addressString += token;
	     if (state == COMMENT_STATE) {
		    state = ((Integer)stateStack.pop()).intValue();
	     }
	     break;
	   case '\\':
	     addressString += token;
	     stateStack.push(new Integer(state));
	     state = ESCAPE_STATE;
	     break;
	   case '"':
	     addressString += token;
	     if (state == QUOTE_STATE) {
		  state = ((Integer)stateStack.pop()).intValue();
	     } else {
		  stateStack.push(new Integer(state));
		  state = QUOTE_STATE;
	     }
	     break;
	   case '<':
	     addressString += token;
	     if (state == QUOTE_STATE || state == COMMENT_STATE) 
	       break;
	     // '<' pushes nothing and '>' is not a delimiter, so this state lasts until the next blank
	     // or comma.
	     state = ROUTE_STATE;
	     break;
	   case '@':
	     addressString += token;
	     if (state != QUOTE_STATE && state != ROUTE_STATE && 
		    state != COMMENT_STATE) {
		   state = ADDR_SPEC_STATE;
	     }
	     break;
	   case ',':
	     if (state == QUOTE_STATE) {
		  addressString += token;
		  break;
	     } else if (state == COMMENT_STATE) {
		  addressString += token;
		  break;
	     } else if ((state == INITIAL_STATE || state == PHRASE_STATE || 
				 state == ROUTE_STATE || 
				 state == ADDR_SPEC_STATE) 
				 && (addressString.length() != 0)) {
		    // Empty entries, e.g. from ",,", are skipped. Unbalanced openings are dropped so they
		    // do not carry over to the next address.
		    addElement(addressString.trim());
		    addressString = "";
		    while (!stateStack.empty()) {
			  stateStack.pop();
		    } // while
		    state = INITIAL_STATE;
	     } // if
	     break;
	   case '\t':
	   case ' ':
	     if (state == QUOTE_STATE) {
		  addressString += token;
	     } else if (state == COMMENT_STATE) {
		  addressString += token;
	     } else if ((state == INITIAL_STATE || state == PHRASE_STATE || 
				 state == ROUTE_STATE || 
				 state == ADDR_SPEC_STATE) 
				 && (addressString.length() != 0)) {
		    // Leading blanks are dropped because addressString is still empty.
		    state = PHRASE_STATE;		
		    addressString += token;	    
	     } // if
	     break;
	   default:
	     addressString += token;
	   }             // switch
	 }    // while tokens.

	 // Add the last address, which has no trailing comma.
	 if ((state == INITIAL_STATE || state == PHRASE_STATE || 
	      state == ROUTE_STATE || 
	      state == ADDR_SPEC_STATE) 
	     && (addressString.length() != 0)) {
	   // Text left inside an unclosed quote or comment is never added.
	   addElement(addressString.trim());
	   addressString = "";
	   while (!stateStack.empty()) {
	     stateStack.pop();
	   } // while
	   state = INITIAL_STATE;
	 } // if
  }

  public String rfc822List() {
    // Start the address list methods.
    String result = "";

    // Get the enumeration for the address list.
    Enumeration e = elements();
    boolean firstTime = true;

    // Loop through the addresses and built the list.
    while (e.hasMoreElements()) {
		String curAddress = (String) e.nextElement();
		// Addresses are joined with a comma and a space: ["a@x", "b@y"] gives "a@x, b@y".
		if (!firstTime) result += ", ";
		result += curAddress;
		// Remember that we are through with the first time through.
		firstTime = false;
    }

    return (result);
  }

  private void printState(int state) {
     System.out.println("State = " + stateList[state]);
  }
}
