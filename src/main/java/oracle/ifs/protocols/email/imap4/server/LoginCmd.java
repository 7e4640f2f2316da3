/*
 * Handles IMAP LOGIN by requiring both arguments and a connection not yet authenticated,
 * re-decoding the credentials into the server's character encoding, then authenticating through
 * the connection. Only an email user moves the connection to the authenticated state and returns
 * true; a failed connect or a non-email user gets a tagged NO and false.
 */
package oracle.ifs.protocols.email.imap4.server;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

import oracle.ifs.beans.LibrarySession;
import oracle.ifs.common.IfsException;

class LoginCmd extends ImapCommand {
	private boolean DEBUG = false;
	private String name;
	private String password;
	private Imap imap_;
	void printDebug(String s)
	{ imap_.log(6, "[LoginCmd] " + s); }
	/**
	 * Token 2 is the user name and token 3 the password; either is null when the request is too
	 * short.
	 */
	LoginCmd(Vector vtk) {
		int elementCount = vtk.size();
		name = (elementCount > 2) ? (String)vtk.elementAt(2) : null;
		password = (elementCount > 3) ? (String)vtk.elementAt(3) : null;
	}

	public boolean doCmd(LibrarySession session) throws IfsException {
		boolean result = false;
		imap_ = connection.imap_;
		if (imap_.isLogged(6))
			DEBUG = true;

		if (name == null || password == null)
		{
			throw new IfsException( 74012 );
		}

		if ( connection.state_ != ImapConnection.NON_AUTH_STATE )
		{
			throw new IfsException( 74015 );
		}
		try
		{
			// The name and password arrive as ISO8859_1; re-decode them
			// in the default encoding.
			String defaultencoding = Imap.localizer_.getCharEncoding();
			if(DEBUG) printDebug("defaultencoding=" + defaultencoding);
			// ISO8859_1 maps each byte to one char, so getBytes gives back the raw bytes. UTF-8
			// "é" arrives as the two chars 0xC3 0xA9 and becomes one char after decoding. With an
			// unsupported encoding the credentials are left as received.
			if ( defaultencoding.equalsIgnoreCase("ISO8859_1") == false ) {
				try
				{
					name = new String(name.getBytes("ISO8859_1"), defaultencoding);
					password = new String(password.getBytes("ISO8859_1"), defaultencoding);
				} catch (UnsupportedEncodingException e) {
					printDebug("Unsupported Encoding : " + defaultencoding);
					if (DEBUG) imap_.log(6, e);
				}
			}

			connection.serverConnect( name, password);

			if ( connection.userInfo_.isEmailUser() )
			{
				connection.state_ = ImapConnection.AUTH_STATE;			
				result = true;
				return result;
			}

			connection.sendAsIs(tag + " NO Not an Email User or Email home folder " +
												"does not exist. LOGIN completed" + "\r\n");
			return result; 				
		}
		catch(IfsException ife)
		{
			// Any IfsException from connecting or from the email-user check is answered with a
			// plain NO, without the reason.
			if (DEBUG) imap_.log(6, ife);			
			connection.sendAsIs(tag + " NO LOGIN completed" + "\r\n");
			return result; 				
		}
	}
}
