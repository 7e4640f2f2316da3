/*
 * Splits an address header value into RFC822Address elements, stored in this Vector in input
 * order. The constructor walks delimiter tokens through a state machine, and a stack saves the
 * state to return to after a quote, a comment or an escaped character. Text before a '<' becomes
 * the name of the address that follows. An address is closed by whitespace or a comma once an '@'
 * or '<' has been seen outside quotes and comments.
 */
package oracle.ifs.protocols.email.smtp;

import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

import oracle.ifs.common.IfsException;

public
class RFC822AddressList
	extends Vector
{

	private static final int INITIAL_STATE  = 0;
	private static final int ESCAPE_STATE   = 1;
	private static final int QUOTE_STATE    = 2;
	private static final int PHRASE_STATE   = 3;
	private static final int ROUTE_STATE    = 4;
	private static final int ADDR_SPEC_STATE= 5;
	private static final int COMMENT_STATE  = 6;

	/**
	 * State names indexed by the state constants.
	 */
	private static
	String[] stateList = new String[7];

	static {
		stateList[INITIAL_STATE] = "INITIAL_STATE";
		stateList[ESCAPE_STATE] = "ESCAPE_STATE";
		stateList[QUOTE_STATE] = "QUOTE_STATE";
		stateList[PHRASE_STATE] = "PHRASE_STATE";
		stateList[ROUTE_STATE] = "ROUTE_STATE";
		stateList[ADDR_SPEC_STATE] = "ADDR_SPEC_STATE";
		stateList[COMMENT_STATE] = "COMMENT_STATE";
	};

	/**
	 * Create an RFC822AddressList from a string.
	 */
	public RFC822AddressList(String listString)
		throws IfsException
	{
		// Fields for walking the string
		int state = INITIAL_STATE;
		// A temporary buffer that holds the address until we find its end.
		StringBuffer addressString = new StringBuffer();

		Stack stateStack = new Stack();
		String name = null;

		listString = listString + " ";
		StringTokenizer tokens =
			new StringTokenizer(listString, "()@ \t\"\\<,", true);

		while (tokens.hasMoreTokens()) {
			String	token = tokens.nextToken();

			// The token after a backslash is kept as it is, and the state saved at the backslash
			// is restored.
			if (state == ESCAPE_STATE) {
				addressString.append(token);
				state = ((Integer)stateStack.pop()).intValue();
				continue;
			}

			switch (token.charAt(0)) {
				case '(': // Start a comment.
					addressString.append(token);
					if (state != QUOTE_STATE) {
						stateStack.push(new Integer(state));
						state = COMMENT_STATE;
					}
					break;
				case ')': // End a comment.
					addressString.append(token);
					if (state == COMMENT_STATE) {
						state = ((Integer)stateStack.pop()).intValue();
					}
					break;
				case '<': // Open a route.
					if (state == QUOTE_STATE || state == COMMENT_STATE) {
						addressString.append(token);
					}
					else {
						// The gathered text, trailing phrase space included, becomes the name. '>'
						// is not a delimiter, so it stays at the end of the route text.
						name = addressString.toString();
						addressString = new StringBuffer(token);
						state = ROUTE_STATE;
					}
					break;
				case '@': // Open a local domain spec
					addressString.append(token);
					if (state != QUOTE_STATE && state != ROUTE_STATE &&
					    state != COMMENT_STATE) {
						state = ADDR_SPEC_STATE;
					}
					break;
				case '\"': // Open or close a quoted phrase
					addressString.append(token);
					if (state == QUOTE_STATE) {
						state = ((Integer)stateStack.pop()).intValue();
					}
					else {
						stateStack.push(new Integer(state));
						state = QUOTE_STATE;
					}
					break;
				case ' ': // Whitespace:
				case '\t':
				case ',':
					if (state == QUOTE_STATE) {
						addressString.append(token);
					}
					else if (state == COMMENT_STATE) {
						addressString.append(token);
					}
					else if (state == INITIAL_STATE) {
						// Separators before any text are dropped, and the first one after text
						// turns it into a phrase.
						if (addressString.length() != 0) {
							state = PHRASE_STATE;
							addressString.append(token);
						}
					}
					else if (state == PHRASE_STATE) {
						addressString.append(token);
					}
					else if (state == ADDR_SPEC_STATE || state == ROUTE_STATE) {
						// New recipient.
						RFC822Address address =
							new RFC822Address(addressString.toString(), name);
						addElement(address);
						addressString = new StringBuffer();
						name = null;
						while (!stateStack.empty()) {
							stateStack.pop();
						}
						state = INITIAL_STATE;
					}
					break;
				case '\\':
					addressString.append(token);
					stateStack.push(new Integer(state));
					state = ESCAPE_STATE;
					break;
				default: // An atom, just put it in the phrase string
					addressString.append(token);
					break;

				}
		}
		// An empty string also ends here: its only token is the added space, so one address with
		// empty text and no name is stored.
		if (isEmpty()) {
			// No complete address was found; use the whole string as one address.
			RFC822Address address =
				new RFC822Address(addressString.toString().trim(), null);
			addElement(address);
		}
	}

}
