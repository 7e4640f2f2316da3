/*
 * Serves one SMTP connection on its own thread. run() checks the client address and sends a
 * greeting, then reads CRLF-terminated lines through readLine, maps each verb with parseCommand
 * and answers with sendReply until QUIT, end of input or abort. MAIL and RCPT move a small state
 * value and fill a recipient table of EmailUserProfile objects that getUser resolves; lookups made
 * by VRFY go into a static cache. DATA parses the body once with RFC822Parser, which calls back
 * into preOperation and postOperation, then files that message or a copy in each recipient's
 * mailbox as that user. The library session is taken from the listener and handed back in the
 * final finally block.
 */
package oracle.ifs.protocols.email.smtp;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import oracle.ifs.beans.AccessControlList;
import oracle.ifs.beans.ContentQuota;
import oracle.ifs.beans.DirectoryUser;
import oracle.ifs.beans.Folder;
import oracle.ifs.beans.LibraryObject;
import oracle.ifs.beans.LibraryObjectDefinition;
import oracle.ifs.beans.LibrarySession;
import oracle.ifs.beans.PrimaryUserProfile;
import oracle.ifs.beans.parsers.Parser;
import oracle.ifs.beans.parsers.ParserCallback;
import oracle.ifs.common.AttributeValue;
import oracle.ifs.common.Collection;
import oracle.ifs.common.IfsException;
import oracle.ifs.common.Transaction;
import oracle.ifs.protocols.email.beans.EmailUserProfile;
import oracle.ifs.protocols.email.beans.Rfc822Message;
import oracle.ifs.protocols.email.parser.RFC822Parser;

public class SmtpReceiver extends Thread implements ParserCallback {
    private static final boolean PERF = false;

    /**
     * The socket is set to null once run() has closed it, so the finally block in run() closes it
     * again only on paths that did not get that far.
     */
    Socket theConnection = null;
    InetAddress [] localAddr;
    /**
     * Message writer
     */
    Writer wtr		  = null;

    static int uniqueNumber = 0;
    /**
     * Set by error() when the parser reports a failure.
     */
    boolean insertError = false;

    /**
     * Filled by postOperation while the parser runs during DATA; it holds the stored message that
     * later recipients receive copies of.
     */
    Rfc822Message message_;
    LibrarySession m_session;
    MailServer  mailBase_ = null;
    SmtpListener listener_ = null;
    InetAddress clientAddress_;
    /**
     * Message reader
     */
    BufferedInputStream istr		  = null;

    /**
     * Once abort() sets this, the command loop stops and sendReply writes empty strings instead of
     * replies.
     */
    boolean    abort_ = false;
    private AccessControlList acl_;
    private static final int START = 0;
    private static final int HELO = 1;
    private static final int EHLO = 2;
    private static final int MAIL = 3;
    private static final int RCPT = 4;
    private static final int DATA = 5;
    private static final int RSET = 6;
    private static final int NOOP = 7;
    private static final int QUIT = 8;
    private static final int VRFY = 9;
    private static final int EXPN = 10;
    private static final int SEND = 11;
    private static final int SOML = 12;
    private static final int SAML = 13;
    private static final int ERROR = 14;
    /**
     * Values for currState in run(), tracking whether MAIL and RCPT have been seen since the last
     * reset.
     */
    private static final int NO_FROM_NOR_RCPT = 0;
    private static final int HAVE_FROM = 1;
    private static final int HAVE_RCPT = 2;
    private static final int HAVE_BOTH = 3;

    /**
     * Results of getUser: the address resolved, the lookup threw, or the address has no user or
     * mailbox.
     */
    private static final int GOT_USER = 0;
    private static final int DATABASE_DOWN = 1;
    private static final int USER_ABSENT = 2;

    /**
     * Indexed by the command constants; only the EXPN to SAML entries are read, to name the
     * command in the 502 reply.
     */
    private static final String[] unsuppComm = { "", // START
					 "", // HELO
					 "", // EHLO
					 "", // MAIL
					 "", // RCPT
					 "", // DATA
					 "", // RSET
					 "", // NOOP
					 "", // QUIT
					 "", // VRFY
					 "EXPN",
					 "SEND",
					 "SOML",
					 "SAML"
    };

    /**
     * Read buffer kept between readLine calls: bytes past the end of one line stay here, between
     * the index and the size, for the next call.
     */
    private byte[] inputLine_ = new byte[1024];
    private int inputLineIndex_ = 0;
    private int inputLineSize_ = 0;

    /**
     * Lookup or stream failures are only logged, so construction always completes and the fields
     * may stay null.
     */
    SmtpReceiver(Socket sockRecv, MailServer mailBase, SmtpListener listener) {
        theConnection = sockRecv;
        mailBase_ = mailBase;
	listener_ = listener;
	try {
	    localAddr = new InetAddress[2];
	    clientAddress_ = theConnection.getInetAddress();
	    localAddr[0] = InetAddress.getLocalHost();
	    localAddr[1] = InetAddress.getByName("127.0.0.1");
	}
	catch(UnknownHostException e) {
	    mailBase_.log(4, e);
	}

        try {
	    istr = new BufferedInputStream(theConnection.getInputStream());
	    wtr	 = new OutputStreamWriter(theConnection.getOutputStream());
        } catch (IOException e) {
	    mailBase_.log(4, e);
        }
    }

    /**
     * Sets only the socket and the two local addresses; the server, listener and streams keep
     * their defaults.
     */
    SmtpReceiver(Socket sockRecv, InetAddress localAddr) {
        theConnection = sockRecv;
        this.localAddr = new InetAddress[2];
        this.localAddr[0] = localAddr;
	try {
	    this.localAddr[1] = InetAddress.getByName("127.0.0.1");
	}
	catch (UnknownHostException e) {
	}
    }

    public void abort() {
	mailBase_.log(4, "Aborting");
	abort_ = true;
	// Closing the socket makes a blocked read fail, so the loop in run() sees abort_ without
	// waiting for more client input.
	Socket connection = theConnection;
	try { if (connection != null) connection.close(); } catch (IOException e) { } // ends a readLine that waits for an idle client
    }

    /**
     * Write a reply to the socket.
     * Pass in the complete reply string, including the trailing CRLF.
     * It writes the string "" instead if we have been told to abort.
     */
    private void sendReply(String reply) throws IOException
    {
        // The flush sends each reply at once, because the client waits for it before sending its
        // next command.
        wtr.write(abort_ ? "" : reply);
        wtr.flush();
    }

    public void run() {
	int currState   = NO_FROM_NOR_RCPT;
	String utilAddrString = null;
	String clientHostName = clientAddress_.getHostName();

	boolean   isHelo = false;
	MsgBodyFilterInputStream fis = null;
	Hashtable rcptTbl = null;

	mailBase_.log(6, "Thread starts");
	try {
	    if (!listener_.insecure()
		&& !clientAddress_.isLoopbackAddress()
		&& (!clientAddress_.equals(localAddr[1]))
	       ) {
		mailBase_.log(4, clientAddress_ + " tried to illegally connect");
		sendReply("421 " + localAddr[0] + " Service not available for " + clientAddress_ + "\r\n");
	    }
	    else {
		mailBase_.log(6, "Connection from " + clientAddress_ + " accepted");
		m_session = listener_.getSession();

		Collection sharedAclCollection = m_session.getSharedAccessControlListCollection();
		// The shared PRIVATE ACL is fetched once per connection; preOperation attaches it to every
		// object the parser creates.
		acl_ = (AccessControlList)sharedAclCollection.getItems("PRIVATE");

		// send a simple greeting message
		sendReply("220 " + localAddr[0] + " iFS SMTP server\r\n");
    
		// Loop until QUIT or abort, reading command strings from the socket,
		// checking them, & passing them on to the appropriate handler
		int commandNum = START;
		while (commandNum != QUIT && !abort_) {
		    // Read a line from the socket and parse it.
		    String line = readLine(istr);
		    // The line still carries its CRLF here; parseCommand trims it before matching the
		    // verb.
		    commandNum = parseCommand(line);
    
		    // Take appropriate action according to command
		    switch (commandNum) {
		    case HELO:
			isHelo = true;
			sendReply("250 " + localAddr[0] + ", HELLO [" + clientAddress_ + "]" + "\r\n");
			break;
    
		    case EHLO:
			// EHLO is not supported
			sendReply("500 Sytax error\r\n");
			break;
    
		    case MAIL:
			// A MAIL with no sender held starts a transaction. A second MAIL while only the sender
			// is held is refused with 503 and leaves the state as it was.
			if (currState == NO_FROM_NOR_RCPT)
			    currState = HAVE_FROM;
			else {
			    if (currState == HAVE_RCPT)
					currState = HAVE_BOTH;
				else if (currState == HAVE_FROM) {
					sendReply("503 Sender already specified\r\n");
					break;
				}
			}
			// Each accepted MAIL starts an empty recipient table, so later RCPT lookups fill a
			// fresh one.
			rcptTbl = new Hashtable();
			try {
			    sendReply("250 " + localAddr[0] + "\r\n");
			} catch (Exception e) {
			    sendReply("500 " + localAddr[0] + "\r\n");
			    currState = NO_FROM_NOR_RCPT;
			}
			break;
    
		    case RCPT:
			// RCPT before any MAIL is refused with 503 and nothing is looked up.
			if (currState == HAVE_FROM)
			    currState = HAVE_BOTH;
			else if (currState == NO_FROM_NOR_RCPT) {
			    mailBase_.log(4, "bad sequence of commands " + line);
			    sendReply("503 Bad Sequence of commands\r\n");
			    break;
			}
			// add to list of recipients
			utilAddrString = line.substring(line.indexOf(":") + 1).trim();

			// strip off surrounding angle brackets
			if (utilAddrString.startsWith("<") && utilAddrString.endsWith(">"))
			    utilAddrString = utilAddrString.substring(1, utilAddrString.length() - 1);

			if (getGroup(utilAddrString, rcptTbl)) {
			    sendReply("250 " + localAddr[0] + "\r\n");
			}
			else {
			    // getUser adds the profile to rcptTbl on success, so the address is in the
			    // recipient list before the quota check.
			    switch (getUser(utilAddrString, rcptTbl)) {
			    case GOT_USER:
					// check if disk quota exhausted
					PrimaryUserProfile userProfile = mailBase_.getPrimaryUserProfile(utilAddrString, m_session);

					ContentQuota contentQuota = userProfile.getContentQuota();
					if (contentQuota == null) {
						sendReply("250 " + localAddr[0] + "\r\n");
					} else if (!contentQuota.isEnabled()) {
						sendReply("250 " + localAddr[0] + "\r\n");
					} else if (contentQuota.getAllocatedStorage() > contentQuota.getConsumedStorage()) {
						sendReply("250 " + localAddr[0] + "\r\n");
					} else {
						sendReply("452 " + localAddr[0] + " Insufficient storage\r\n");
						rcptTbl.remove(utilAddrString);
					}
					break;

				    case USER_ABSENT:
					sendReply("550 " + localAddr[0] + " No such user\r\n");
					break;

				case DATABASE_DOWN:
				default:
				    sendReply("451 " + localAddr[0] + " No such user\r\n");
			    }
			}
			break;
    
		    case DATA: {
			// Algorithm is
			// while not done with the stream
			//   parse a user from the recipient list
			//   impersonate user
			//   begin transaction
			//    create Rfc822Message from inputstream
			//    add it to recipients
			      Transaction transaction = null;

			      // Stays true unless delivery finishes or a known library error code is mapped to
			      // its own reply; the finally block then sends a generic 451.
			      boolean error = true;

			      if (currState == HAVE_BOTH){
			    	  sendReply("354 " + localAddr[0] + ": end message with <CRLF>.<CRLF> to end" + "\r\n");
			    	  try {
			    		  fis = null;
			    		  // The filter stream reads the message body from the socket stream.
			    		  fis = new MsgBodyFilterInputStream(istr, "");
			    		  Enumeration enumeration = rcptTbl.elements(); // recipient loop
			    		  message_ = null;
			    		  EmailUserProfile curRecip;
			    		  Rfc822Message curMsg;
			    		  Folder mailbox;
			    		  DirectoryUser user;
			    		  AttributeValue attr;
			    		  int ib;
			    		  int copyNo = 1;
			    		  while (enumeration.hasMoreElements()) {
			    			  curRecip = (EmailUserProfile)enumeration.nextElement();
			    			  attr = curRecip.getAttribute("DIRECTORYUSER");
			    			  user = (DirectoryUser)attr.getDirectoryObject(m_session);

			    			  mailBase_.log(6, "Delivering copy " + copyNo + " to " + user);
			    			  // Each copy is created and filed as the recipient, so ownership and
			    			  // quota apply to that user.
			    			  m_session.impersonateUser(user);
			    			  transaction = m_session.beginTransaction();
			    			  mailbox = mailBase_.mailboxFor(curRecip, m_session);
			    			  if (message_ == null) {
			    				  // the first recipient gets the parsed message
			    				  Parser parser = new RFC822Parser(m_session);
			    				  // The parser creates the stored message. During parsing,
			    				  // preOperation sets its ACL and postOperation places it in
			    				  // message_.
			    				  parser.parse(fis, this, null);
			    				  // drain the rest of the message body
			    				  for (ib = fis.read(); ib >= 0; ) {
			    					  ib = fis.read();
			    				  }

			    				  // Nulling fis tells the finally block that the body has already
			    				  // been consumed.
			    				  fis = null;
			    				  curMsg = message_;
			    			  }
			    			  else {
			    				  // copy it
			    				  curMsg = (Rfc822Message) message_.copy(null);
			    			  }

			    			  if (transaction != null) {
			    				  // The creating transaction is committed before addItem, and
			    				  // transaction is nulled so the finally block does not abort a
			    				  // finished one.
			    				  m_session.completeTransaction(transaction);
			    				  transaction = null;
			    			  }

			    			  mailbox.addItem(curMsg);
			    			  mailBase_.log(6, "Added to mailbox " + mailbox + " " + curMsg);

			    			  curMsg = null;
			    			  mailbox = null;
			    			  attr = null;
			    			  user = null;
			    			  copyNo++; // for logging only
			    		  }
			    		  message_ = null;
			    		  error = false;
			    		  sendReply("250 " + localAddr[0] + "\r\n");
				} catch (IfsException e) {
					// Known library error codes become specific SMTP replies. Any other
					// IfsException or Throwable keeps error true and ends in 451.
					if (e.containsErrorCode(32609)) {
						error = false;
						sendReply("554 Illegal file name " + localAddr[0] + "\r\n");
					} else if (e.containsErrorCode(34805)) {
						error = false;
						sendReply("452 exceeded storage allocation " + localAddr[0] + "\r\n");
					} else if (e.containsErrorCode(12601)) {
						error = false;
						sendReply("554 parse error " + localAddr[0] + "\r\n");
					} else {
						mailBase_.log(4, e);
					}
				} catch (Throwable e) {
					mailBase_.log(4, e);
				} finally {
					// A transaction still open here means a failure happened between begin and
					// complete, so its work is rolled back.
					if (transaction != null) {
						try {
							m_session.abortTransaction(transaction);
						} catch (IfsException e) {
							mailBase_.log(4, e);
						}
						transaction = null;
					}
					// fis is still set only if the parse did not finish, so the rest of the body
					// is drained to keep the command stream in step.
					if (fis != null) {
						int b;
						try {
							while ((b = fis.read()) >= 0) {
								// discard the unread message body
							}
						} catch (IOException e) {
						}
					}
					if (error)
						sendReply("451 " + localAddr[0] + "\r\n");
					// Every DATA attempt, good or bad, clears the state, so the next message needs
					// a new MAIL.
					currState = NO_FROM_NOR_RCPT;
				}
			      }
			      else {
				  if (currState == HAVE_FROM || currState == NO_FROM_NOR_RCPT)
				      sendReply("503 missing recipient\r\n");
				  if (currState == HAVE_RCPT)
				      sendReply("503 missing sender\r\n");
			      }
			      break;
		    }
			case RSET:
					currState = NO_FROM_NOR_RCPT;
					rcptTbl   = new Hashtable();
					   sendReply("250 " + localAddr[0] + "\r\n");
					break;
			    
		   	 case NOOP: sendReply("250 " + localAddr[0] + "\r\n");
						break;
							
					
					case QUIT: sendReply("221 " + localAddr[0] + "\r\n");
						break;
    
					case VRFY: try {
    
					int index = line.indexOf(":");
					// Example: "VRFY bob\r\n" has no colon, so the space is used and the address
					// becomes "bob".
					if (index < 0) index = line.indexOf(" "); // fall back to a space when there is no ":"
						utilAddrString = line.substring(index + 1).trim();
    
						// strip off surrounding angle brackets
						String bareAddrString;
						if (utilAddrString.startsWith("<") && utilAddrString.endsWith(">"))
							bareAddrString = utilAddrString.substring(1, utilAddrString.length() - 1);
						else
							bareAddrString = utilAddrString;
    
					// A null table makes getUser keep a found profile in the static cache instead
					// of a recipient list.
					if (getGroup(bareAddrString, null)) {
						sendReply("250 " + "<" + bareAddrString + ">" + "\r\n");
					} else { // individual addresses
						switch (getUser(bareAddrString, null)) {
							case GOT_USER:
							sendReply("250 " + "<" + bareAddrString + ">" + "\r\n");
							break;
    
							case USER_ABSENT:
							sendReply("550 " + localAddr[0] + " No such user\r\n");
							break;
    
							case DATABASE_DOWN:
							default:
							sendReply("451 " + localAddr[0] + " No such user\r\n");
						}
    
					}
					} catch (Throwable e) {
						mailBase_.log(4, e);
						sendReply("451 " + localAddr[0] + " Error in processing\r\n");
					}
					break;

				case EXPN:
				case SEND:
				case SOML:
				case SAML:
					sendReply("502 unsupported command : " + unsuppComm[commandNum] + "\r\n");
					break;
    
				default:
					sendReply("500 unrecognized command : " + line.trim() + "\r\n");
				break;
			 }   // end of switch
		}
	    }
	    // Normal end after QUIT, refusal or abort: streams and socket are closed and nulled, so
	    // the finally block skips its 421 reply.
	    wtr.close();
	    wtr = null;
	    istr.close();
	    istr = null;
	    theConnection.close();
	    theConnection = null;
	}
	catch (IOException e) {
	}
	catch (Throwable e) {
	    mailBase_.log(4, e);
	}
	finally {
	    // Reached with a live socket only when an exception skipped the normal close; the client
	    // is told 421 before everything is closed.
	    if (theConnection != null) {
		try {
		    try { sendReply("421 " + localAddr[0] + " Service not available\r\n"); }
		    catch (IOException e) { } // the client may be gone; the streams and socket are closed all the same
		    if (wtr != null) {
				wtr.close();
				wtr = null;
		    }
		    if (istr != null) {
				istr.close();
				istr = null;
		    }
		    theConnection.close();
		    theConnection = null;
		} catch (IOException e) {
		}
	    }
	    // Runs on every path so the listener gets back the session taken in getSession.
	    listener_.freeSession();
	}
    }    
    
    /**
     * Returns the bytes up to and including the CR LF pair, taken from inputLine_ and refilled
     * from the stream as needed. Example: if one read brings "NOOP\r\nQUIT\r\n", the first call
     * returns "NOOP\r\n" with the index at 6, and the next call returns "QUIT\r\n" without reading
     * again.
     */
    private String readLine(InputStream is) throws IOException {
        String result = "";
        boolean gotCR = false;
        boolean gotNL = false;
        int startIndex = inputLineIndex_;

        while (!gotCR || !gotNL) {
            if (inputLineIndex_ >= inputLineSize_) {
                // Before the buffer is refilled, the part of the line already scanned is copied
                // out, because the refill overwrites it.
                result = result + new String(inputLine_, startIndex, inputLineIndex_ - startIndex);
                if ((inputLineSize_ = is.read(inputLine_)) < 0) {
                    if (result.length() == 0)
                        throw new IOException("end of input"); // the client closed without QUIT
                    break;
                }
                inputLineIndex_ = 0; startIndex = 0;
            }

            switch (inputLine_[inputLineIndex_++]) {
                case 0xD:
                    gotCR = true;
                    break;

                case 0xA:
                    gotNL = true;
                    break;

                default:
                    // Any other byte clears both flags, so the line ends only on CR and LF with no
                    // other byte after them.
                    gotCR = gotNL = false;
                    break;
            }
        }
        if (gotCR && gotNL) {
            result = result + new String(inputLine_, startIndex, inputLineIndex_ - startIndex);
        }
        return result;
	}    

    public void error(Throwable e) {
        insertError = true;
    }

    private int parseCommand(String inCommandString) {
        StringTokenizer tokens = new StringTokenizer(inCommandString.trim());
        // A blank or whitespace-only line has no tokens and maps to ERROR, which draws the 500
        // reply.
        if (tokens.countTokens() > 0) {
            // Only the first whitespace-separated token is matched, ignoring case, so "MAIL
            // FROM:<a@b>" gives MAIL.
            String command  = tokens.nextToken();

            if (command.equalsIgnoreCase("helo")) {
                return HELO;
            } else if (command.equalsIgnoreCase("ehlo")) {
                return EHLO;
            } else if (command.equalsIgnoreCase("mail")) {
                return MAIL;
            } else if (command.equalsIgnoreCase("rcpt")) {
                return RCPT;
            } else if (command.equalsIgnoreCase("data")) {
                return DATA;
            } else if (command.equalsIgnoreCase("rset")) {
                return RSET;
            } else if (command.equalsIgnoreCase("noop")) {
                return NOOP;
            } else if (command.equalsIgnoreCase("quit")) {
                return QUIT;
            } else if (command.equalsIgnoreCase("vrfy")) {
                return  VRFY;
            } else if (command.equalsIgnoreCase("expn")) {
                return EXPN;
            } else if (command.equalsIgnoreCase("send")) {
                return   SEND;
            } else if (command.equalsIgnoreCase("soml")) {
                return   SOML;
            } else if (command.equalsIgnoreCase("saml")) {
                return SAML;
            } else {
                return ERROR;
            }
        } else {
            return ERROR;
        }
    }


    /**
     * Static, so it is shared by every receiver thread; it holds profiles that VRFY resolved and
     * that no RCPT has claimed yet.
     */
    private static Hashtable userCache_ = null;

    /**
     * Looks in rcptTbl first, then in the cache, then asks the mail server. A profile found by the
     * server counts only if it has a mail folder. Example: VRFY bob caches bob's profile, and a
     * later RCPT for bob moves it out of the cache into the recipient table.
     */
    private int getUser(String mailAddr, Dictionary rcptTbl) {
	EmailUserProfile eup = null;

	int result = DATABASE_DOWN;
	if (userCache_ == null) userCache_ = new Hashtable();
	mailBase_.log(6, "userCache_.size = " + userCache_.size());
	if (rcptTbl != null) {
	    eup = (EmailUserProfile)rcptTbl.get(mailAddr);
	}
	if (eup == null) {
	    if (rcptTbl != null) {
		// With a recipient table, the cached profile is removed rather than read, so the address
		// lives in only one of the two tables.
		eup = (EmailUserProfile)userCache_.remove(mailAddr);
	    }
	    else {
		eup = (EmailUserProfile)userCache_.get(mailAddr);
	    }
	}
	result = (eup != null) ? GOT_USER : USER_ABSENT;
	if (eup == null) {
	    try {
		eup = mailBase_.getEmailUserProfile(mailAddr, m_session);
		Folder fldr = mailBase_.getMailFolder(eup, m_session);
		if (fldr == null) {
		    eup = null;
		}
		result = (eup != null) ? GOT_USER : USER_ABSENT;
	    } catch (IfsException e) {
		mailBase_.log(4, e);
		// A lookup exception is reported as DATABASE_DOWN, which callers answer with 451, a
		// temporary failure, rather than 550.
		result = DATABASE_DOWN;
	    }
	}
	if (eup != null) {
	    if (rcptTbl != null) {
		rcptTbl.put(mailAddr, eup);
	    }
	    else {
		userCache_.put(mailAddr, eup);
	    }
	}
	return result;
    } 

   // group addresses are not supported
   private boolean getGroup(String field, Dictionary rcptTbl) {
	// Always false, so every address goes to getUser.
	return false;
    }

   /**
    * Sets the shared private ACL on objects created by the parser.
    */
    public LibraryObjectDefinition preOperation(LibraryObject lo, LibraryObjectDefinition def) throws IfsException {
	// Attaches the shared PRIVATE ACL from run() to each object before the parser creates it.
	def.setAttribute("ACL", AttributeValue.newAttributeValue(acl_));
	return def;
    }

    public void postOperation(LibraryObject lo) throws IfsException {
	// The parser's last created object is kept as the message to file; DATA reads it after parse
	// returns.
	message_ = (Rfc822Message)lo;
    }

      public void signalException(IfsException e) throws IfsException {
	  // Rethrowing sends parser failures to the IfsException handler in DATA, which maps their
	  // error codes to replies.
	  throw e;
      }
}
