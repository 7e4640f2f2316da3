package oracle.ifs.protocols.email.imap4.server;

import java.util.Base64;
import java.util.Vector;

import oracle.ifs.beans.LibrarySession;
import oracle.ifs.common.IfsException;

/**
 * Handles IMAP AUTHENTICATE with the PLAIN (RFC 4616) and LOGIN mechanisms.
 * The exchange of base64 lines runs in doCmd, while the connection thread
 * waits for the command to end. Like LOGIN, it is accepted only in state 0
 * and moves to state 1 only for an email user.
 */
class AuthCmd extends ImapCommand {
	private boolean DEBUG = false;
	private String mechanism;
	private Imap imap_;
	AuthCmd(Vector vtk, ImapConnection c) {
		mechanism = (vtk.size() > 2) ? (String)vtk.elementAt(2) : null;
	}

	/**
	 * Sends a continuation request with the given challenge and returns the
	 * client's base64 answer decoded, or null if the client cancelled with
	 * "*" or the answer is not base64.
	 */
	private byte[] exchange(String challenge) throws java.io.IOException {
		connection.sendAsIs("+ " + Base64.getEncoder().encodeToString(challenge.getBytes("ISO8859_1")) + "\r\n");
		String line = connection.read();
		if (line == null || line.trim().equals("*"))
			return null;
		try
		{
			return Base64.getDecoder().decode(line.trim());
		}
		catch (IllegalArgumentException e)
		{
			return null;
		}
	}

	public boolean doCmd(LibrarySession session) throws IfsException, java.io.IOException {
		String name = null;
		String password = null;
		imap_ = connection.imap_;
		if (imap_.isLogged(6))
			DEBUG = true;

		if (mechanism == null)
		{
			throw new IfsException( 74012 );
		}

		if ( connection.state_ != ImapConnection.NON_AUTH_STATE )
		{
			throw new IfsException( 74015 );
		}

		if (mechanism.equalsIgnoreCase("PLAIN"))
		{
			// authzid NUL authcid NUL passwd, in UTF-8
			byte[] response = exchange("");
			if (response != null)
			{
				String plain = new String(response, "UTF-8");
				int nul1 = plain.indexOf('\0');
				int nul2 = plain.indexOf('\0', nul1 + 1);
				if (nul1 >= 0 && nul2 > nul1)
				{
					String authzid = plain.substring(0, nul1);
					name = plain.substring(nul1 + 1, nul2);
					password = plain.substring(nul2 + 1);
					// Acting as another user is not supported.
					if (authzid.length() > 0 && !authzid.equals(name))
					{
						connection.sendAsIs(tag + " NO AUTHENTICATE failed" + "\r\n");
						return false;
					}
				}
			}
		}
		else if (mechanism.equalsIgnoreCase("LOGIN"))
		{
			byte[] response = exchange("Username:");
			if (response != null)
			{
				name = new String(response, "UTF-8");
				response = exchange("Password:");
				if (response != null)
					password = new String(response, "UTF-8");
			}
		}
		else
		{
			connection.sendAsIs(tag + " NO Unsupported authentication mechanism" + "\r\n");
			return false;
		}

		if (name == null || password == null)
		{
			connection.sendAsIs(tag + " BAD AUTHENTICATE cancelled" + "\r\n");
			return false;
		}

		try
		{
			connection.serverConnect( name, password);

			if ( connection.userInfo_.isEmailUser() )
			{
				connection.state_ = ImapConnection.AUTH_STATE;
				return true;
			}

			connection.sendAsIs(tag + " NO Not an Email User or Email home folder " +
											"does not exist. AUTHENTICATE completed" + "\r\n");
			return false;
		}
		catch(IfsException ife)
		{
			if (DEBUG) imap_.log(6, ife);
			connection.sendAsIs(tag + " NO AUTHENTICATE failed" + "\r\n");
			return false;
		}
	}
}
