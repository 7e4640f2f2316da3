/*
 * Reads one IMAP command from an ImapConnection and splits it into a tree of tokens. Atoms and
 * quoted strings become Strings and NIL becomes null. Groups in () or [] become nested
 * ImapTokenize vectors. A {n} literal becomes a String, or an InputStreamHolder over the
 * connection's input stream when n+2 exceeds the connection's maxLiteral_. Parsing runs on a stack
 * of ImapState objects built on a FINISHED_STATE over this vector: INIT levels collect elements,
 * and QUOTED, ESCAPE, LITERALCOUNT and LITERAL levels decide how each character is handled. print
 * writes such a tree back to a connection, and takeFirstElement removes its head token.
 */
package oracle.ifs.protocols.email.imap4.server;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import oracle.ifs.protocols.email.parser.ParserAddressList;

/**
 * This class is used to extract individual tokens for processing.
 */

public class ImapTokenize extends Vector implements ImapConstants {
	/**
	 * Enabled only when the Imap log is at level 10.
	 */
	private boolean  DEBUG=false;
	/**
	 * Parser states kept on the ImapState stack; the top one decides how the next character token
	 * is treated.
	 */
	private final static int INIT_STATE   = 0;
	private final static int FINISHED_STATE   = 1;
	private final static int QUOTED_STATE  = 2;
	private final static int LITERALCOUNT_STATE   = 3;
	private final static int LITERAL_STATE  = 4;
	private final static int ESCAPE_STATE = 5;

	Imap imap_;
	void printDebug(String str){
		this.imap_.log(6,"[ImapTokenize] "+str);
	}

	public ImapTokenize () {
	}

	/**
	 * This creates an ImapTokenize (a Vector of tokens) from
	 * an Imap command line.
	 * <pre>
	 * Text in quotes is stored into one string:
	 *    "Some Text" = Some Text
	 * Text in () or [] is put in a nested ImapTokenize
	 *    (some text settext) = (some text settext)
	 * unquoted strings are stored in seperate postions in the array
	 *    some text = some text
	 * NIL is stored as null.
	 * Literal strings like {3} are assembled:
	 *   the {3} is noted and the state is set to LiteralState untill the literal string is complete
	 *   the resultant string is treated as a quoted string
	 * </pre>
	 */
	public ImapTokenize (ImapConnection conn) throws IOException {
		int literalCount=0;
		int cycle=0;
		this.imap_ = conn.imap_;
		if (this.imap_.isLogged(10)) {
			DEBUG=true;
		}
		// Reaching this bottom FINISHED_STATE again ends the read.
		ImapState state = new ImapState(FINISHED_STATE,this);
		state = state.push(INIT_STATE);
		StringBuffer tokenBuffer = new StringBuffer();
		String line=null;

		try {
			while (conn != null) {
				boolean discard=false;
				// inSeperator is true when no partial token is waiting in tokenBuffer, so a space
				// or the end of the line has nothing to flush.
				boolean inSeperator=false;

				// A new line is read only when the previous one is used up; text left after a
				// literal, or the line of a large literal, stays here.
				if (line == null) {
					line=conn.read();
				}

				if (DEBUG) printDebug("imapToken: cycle = "+cycle);
				cycle++;

				if (DEBUG) {
					printDebug("imapToken: " + ((line == null) ? "NIL" : line));
				}
				// End of input before the command is complete is reported as an IOException.
				if (line == null) {
					throw new IOException();
				}

				if (!state.isState(LITERAL_STATE)) {
					boolean isToken=false;
					// Delimiters come back as one-character tokens so the switch can act on them;
					// runs of other characters arrive as single tokens.
					StringTokenizer st = new StringTokenizer(line,'\"'+"{} ()[]",true);
					discard=false;
					inSeperator=true;
					while(st.hasMoreTokens()  && !discard) {
						String token = st.nextToken();

						if (DEBUG) printDebug("imapToken: Token = "+token+ " - Token length = "+token.length());

						isToken=false;
						if (token.length()==1) {
							switch (token.charAt(0)) {
								// '{' opens a literal count only at an INIT level; inside quotes
								// or after a backslash it is plain text.
								case '{':
									{
										isToken=true;
										if (state.isState(QUOTED_STATE)) {
											tokenBuffer.append(token);
										}
										else if (state.isState(ESCAPE_STATE)) {
											tokenBuffer.append(token);
											state=state.pop();
										}
										else if (state.isState(INIT_STATE)) {
											state=state.push(LITERALCOUNT_STATE);
											inSeperator=true;
										}
									}
									break;
								case '}':
									{
										isToken=true;
										if (state.isState(QUOTED_STATE)) {
											tokenBuffer.append(token);
										}
										else if (state.isState(ESCAPE_STATE)){
											tokenBuffer.append(token);
											state=state.pop();
										}
										else if (state.isState(LITERALCOUNT_STATE)) {
											// Sends the IMAP continuation response so the client
											// sends the literal, then swaps LITERALCOUNT for
											// LITERAL and stops scanning the rest of this line.
											if (conn != null) {
												conn.send(new ImapToken("+ Ready for aditional text\r\n"));
											}
											state=state.pop();
											state=state.push(LITERAL_STATE);
											discard=true;
											inSeperator=false;
										}
									}
									break;
								case '(':
								case '[':
									{
										isToken=true;
										if (state.isState(QUOTED_STATE)) {
											tokenBuffer.append(token);
										}
										else if (state.isState(ESCAPE_STATE)){
											tokenBuffer.append(token);
											state=state.pop();
										}
										else if (state.isState(INIT_STATE)) {
											// A group opens a nested INIT level with a fresh
											// vector; the matching close later adds that vector to
											// the enclosing level.
											state=state.push(INIT_STATE,new ImapTokenize());
											inSeperator=false;
										}
									}
									break;
								case ')':
								case ']':
									{
										isToken=true;
										if (state.isState(QUOTED_STATE)) {
											tokenBuffer.append(token);
										}
										else if (state.isState(ESCAPE_STATE)) {
											tokenBuffer.append(token);
											state=state.pop();
										}
										else {

											if (DEBUG) printDebug("imapToken: Adding vector" );

											Vector finishedVector = state.getVector();
											state=state.pop();
											// A close with no open group pops down to the bottom
											// level; an element is removed there and the rest of
											// the line is skipped.
											if (state.isState(FINISHED_STATE)) {
												//remove this vector
												state.removeElement();
												discard=true;
											}
											else {
												state.addElement(finishedVector);
												inSeperator=true;
											}
										}
									}
									break;
								case '"':
									{
										isToken=true;
										// The closing quote adds the collected text, which may be
										// empty, as one String.
										if (state.isState(QUOTED_STATE)) {
											state=state.pop();
											state.addElement(new String(tokenBuffer));

											if (DEBUG) printDebug("imapToken: Adding quoted string" + tokenBuffer);

											tokenBuffer=new StringBuffer();
											inSeperator=true;
										}
										else if (state.isState(ESCAPE_STATE)){
											tokenBuffer.append(token);
											state=state.pop();
										}
										else {
											state=state.push(QUOTED_STATE);
										}
									}
									break;
								case '\\':
									{
										isToken=true;
										// A backslash escapes the next delimiter: ESCAPE appends
										// that one character to tokenBuffer and pops itself.
										if (state.isState(ESCAPE_STATE)) {
											tokenBuffer.append(token);
											state=state.pop();
										}
										else {
											state=state.push(ESCAPE_STATE);
										}
									}
									break;
								case ' ':
									{
										isToken=true;
										if (state.isState(QUOTED_STATE)) {
											tokenBuffer.append(token);
										}
										else if (state.isState(ESCAPE_STATE)) {
											tokenBuffer.append(token);
											state=state.pop();
										}
										else {
											// Only a pending escaped text is flushed here, so
											// repeated spaces add no empty tokens.
											if (!inSeperator) {

												if (DEBUG) printDebug("imapToken: Space detected, adding to vector");

												state.addElement(new String(tokenBuffer));
												tokenBuffer=new StringBuffer();
												inSeperator=true;
											}
										}
									}
									break;
								default:
									inSeperator=false;
									break;
							}
						}
						else {
							inSeperator=false;
						}
						if (!isToken) {
							if ( state.isState(LITERALCOUNT_STATE) ) {
								// The +2 covers the CRLF appended to each literal line below.
								// Example: {5} gives 7.
								literalCount=Integer.parseInt(token)+2;
							}
							else if (state.isState(QUOTED_STATE)) {
								tokenBuffer.append(token);
							}
							else {
								// NIL in any letter case becomes a null element.
								if (token.equalsIgnoreCase("NIL")) {
									//add a null to the tokenize
									state.addElement(null);
									if (DEBUG) printDebug("imapToken: Adding token NIL");
								}
								else {

									if (DEBUG) printDebug("imapToken: Adding token \""+token+"\"");
									state.addElement(token);
								}
								inSeperator=true;
							}
						}
					}
					// At the end of the line a pending partial token is added before its level is
					// popped.
					if(!discard) {
						if (inSeperator) {
							state = state.pop();
						}
						else {
							state.addElement(new String(tokenBuffer));
							state = state.pop();
							tokenBuffer=new StringBuffer();
						}
					}
					// For a literal too large to hold, the line is kept so the next pass goes
					// straight to the literal branch without reading.
					if (literalCount <= conn.maxLiteral_) {
						line = null;
					}
					if (state == null) break;
					if (state.isState(INIT_STATE)) break;
				}
				else {

					// Restores the CRLF that the line read removed, since it belongs to the
					// literal's text.
					line += "\r\n";

					if (DEBUG) {
						printDebug("imapToken: " +"literalCount = " +  literalCount);

						printDebug("imapToken: line length = " + line.length());

						printDebug("imapToken: line = " + line);
					}
					// The literal's bytes are not read here; the holder is given the connection's
					// input stream and the count, and both the LITERAL and its INIT level are
					// popped.
					if (literalCount > conn.maxLiteral_) {

						InputStreamHolder ish = new InputStreamHolder( conn.theConnection_.getInputStream(), literalCount);

						if (DEBUG) printDebug("imapToken: Adding InputStreamHolder");

						state.addElement(ish);
						state=state.pop();
						state=state.pop();
						discard=true;
					}
					else {
						// Example: {12} with lines "hello" and "world" takes 7 characters each,
						// leaving the token "hello\r\nworld".
						if (line.length() <= literalCount) {
							tokenBuffer.append(line);
							literalCount -= line.length();
							line= null;
						}
						else {
							// Example: {5} with the line "hello)" buffers "hello)\r" and keeps ")"
							// as the rest of the line; the token then becomes "hello".
							tokenBuffer.append(line.substring(0,literalCount));

							// keep the text that follows the literal on the same line: literalCount counts
							// two characters beyond the literal, taken off the token again when it is added
							line= line.substring(literalCount-2,line.length()-2);
							if (line.length() == 0) {
								line= null;
							}

							literalCount=0;
						}
						if (literalCount <= 0) {
							if (DEBUG) printDebug("imapToken: Adding literal " + tokenBuffer);

							// Drops the two extra characters that literalCount counted beyond the
							// literal.
							state.addElement(tokenBuffer.substring(0, tokenBuffer.length() - 2));
							state=state.pop();
							// the line ends with the literal; text left after it is read on as the rest of that line
							if (line == null) state=state.pop();
							if (DEBUG) printDebug("state="+state.getName());

							tokenBuffer=new StringBuffer();
							inSeperator=true;
						}
					}
				}
				if (state.isState(FINISHED_STATE)) {
					break;
				}
			}
		}
		finally{
			// Unwinds every state left on the stack, also when an exception ends parsing.
			while (state != null) {
				state=state.pop();
			}
		}
	}

	/**
	 * A space goes before each element except the first, and none before an ImapBodyPart that
	 * follows a non-null element. Nested vectors from both () and [] groups print inside
	 * parentheses, and an empty one prints as "()".
	 */
	public void print(ImapConnection conn,boolean quotes) {
		Object curElement = null;
		ImapToken seperator = new ImapToken("");
		ImapToken nextSeperator = new ImapToken(" ");

		Enumeration enumeration = elements();
		Object lastElement=null;
		while(enumeration.hasMoreElements()) {
			curElement = enumeration.nextElement();
			if ((curElement == null) || (lastElement == null)) {
				conn.send(seperator);
			}
			else if (curElement instanceof ImapBodyPart) {
				;
			}
			else {
				conn.send(seperator);
			}

			if (curElement == null) {
				conn.send((String)curElement);
			}
			else if (curElement.getClass().isInstance(this)) {
				if (((ImapTokenize) curElement).size() == 0) {
					conn.sendAsIs("()");
				}
				else {
					conn.send(new ImapToken("("));
					((ImapTokenize)curElement).print(conn,quotes);
					conn.send(new ImapToken(")"));
				}
			}
			else if (curElement instanceof String) {
				conn.send((String)curElement);
			}
			else if (curElement instanceof Integer) {
				conn.send((Integer)curElement);
			}
			else if (curElement instanceof Long) {
				conn.send((Long)curElement);
			}
			else if (curElement instanceof ParserAddressList) {
				conn.send((ParserAddressList)curElement);
			}
			else if (curElement instanceof InputStream) {
				conn.send((InputStream)curElement);
			}
			else if (curElement instanceof InputStreamHolder) {
				conn.send((InputStreamHolder)curElement);
			}
			else if (curElement instanceof ImapToken) {
				conn.send((ImapToken)curElement);
			}
			else if (curElement instanceof ImapBodyPart) {
				conn.send((ImapBodyPart)curElement);
			}
			else {
				printDebug("could not get class instance ");
			}
			seperator=nextSeperator;
			lastElement=curElement;
		}
	}

	/**
	 * Synchronized on the vector, so the read and the removal happen together; on an empty vector,
	 * firstElement throws NoSuchElementException.
	 */
	public synchronized Object takeFirstElement() {
		Object result = firstElement();
		removeElement(result);
		return result;
	}
}
