package oracle.ifs.protocols.email.smtp;

import java.util.Vector;

import oracle.ifs.common.IfsException;

/**
 * One address in RFC 822 header form: "Name <local@domain>", "<local@domain>", "local@domain",
 * "local@domain (comment)", with quoted strings, a source route "<@a,@b:local@domain>" and
 * domain literals. A comment becomes the name when there is no phrase.
 * Errors: 74001, 74002 and 74003 name a character, letter or digit at an invalid position, 74004
 * an address that is not terminated (an open quote, comment, literal or angle bracket, or text
 * that ends early) and 74006 an address with no domain part.
 */
public
class RFC822Address
{
	// Token kinds
	private static final int ATOM    = 0;
	private static final int QUOTED  = 1;
	private static final int LITERAL = 2;
	private static final int SPECIAL = 3;

	private static final String SPECIALS = "()<>@,;:\\\".[]";

	/**
	 * One lexical unit. raw is the text as written; value drops the quotes and backslashes of a
	 * quoted string.
	 */
	private static class Token {
		int    kind;
		String raw;
		String value;

		Token(int kind, String raw, String value) {
			this.kind = kind;
			this.raw = raw;
			this.value = value;
		}
	}

	private String name_   = null;
	private String route_  = null;
	private String localPart_;
	private String domain_;

	// Parse state, used by the constructor only
	private Vector tokens_;
	private int    index_;
	private String comment_ = null;

	/**
	 * Parse one address.
	 */
	public RFC822Address(String address)
		throws IfsException
	{
		tokens_ = tokenize(address);
		index_ = 0;

		int angle = 0;
		while (angle < tokens_.size() && !isSpecial((Token)tokens_.elementAt(angle), '<')) {
			angle++;
		}

		if (angle < tokens_.size()) {
			// The phrase before '<' is the name. Its words are joined by single spaces; a '.' joins
			// without one, so "J. Doe" stays "J. Doe".
			StringBuffer phrase = new StringBuffer();
			for (; index_ < angle; index_++) {
				Token token = (Token)tokens_.elementAt(index_);
				if (isSpecial(token, '.')) {
					phrase.append('.');
				}
				else if (token.kind == ATOM || token.kind == QUOTED) {
					if (phrase.length() > 0) {
						phrase.append(' ');
					}
					phrase.append(token.value);
				}
				else {
					invalid(token);
				}
			}
			if (phrase.length() > 0) {
				name_ = phrase.toString();
			}
			index_++; // the '<'
			if (isSpecial(peek(), '@')) {
				parseRoute();
			}
			parseAddrSpec();
			expect('>');
		}
		else {
			parseAddrSpec();
		}
		if (peek() != null) {
			invalid(peek());
		}
		if (name_ == null) {
			name_ = comment_;
		}
		tokens_ = null;
	}

	/**
	 * An address whose name was split off by the caller: addressText is "<local@domain>" or
	 * "local@domain", name is the text before the '<' as written, or null.
	 */
	public RFC822Address(String addressText, String name)
		throws IfsException
	{
		this(name == null ? addressText : name + " " + addressText);
	}

	/**
	 * The SMTP path, with its angle brackets: "<local@domain>" or "<@a,@b:local@domain>".
	 */
	public String addrString() {
		StringBuffer result = new StringBuffer("<");
		if (route_ != null) {
			result.append(route_).append(':');
		}
		result.append(localPart_).append('@').append(domain_).append('>');
		return result.toString();
	}

	/**
	 * The IMAP ENVELOPE address structure ("name" "route" "local" "domain"), NIL for an absent
	 * name or route.
	 */
	public String imapAddress() {
		return new StringBuffer("(")
			.append(imapString(name_)).append(' ')
			.append(imapString(route_)).append(' ')
			.append(imapString(localPart_)).append(' ')
			.append(imapString(domain_)).append(')')
			.toString();
	}

	private static String imapString(String value) {
		if (value == null) {
			return "NIL";
		}
		StringBuffer result = new StringBuffer("\"");
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '"' || c == '\\') {
				result.append('\\');
			}
			result.append(c);
		}
		return result.append('"').toString();
	}

	/**
	 * local-part "@" domain, where the local part is words joined by '.'.
	 */
	private void parseAddrSpec()
		throws IfsException
	{
		StringBuffer local = new StringBuffer(word().raw);
		while (isSpecial(peek(), '.')) {
			index_++;
			local.append('.').append(word().raw);
		}
		localPart_ = local.toString();

		Token token = next();
		if (token == null || isSpecial(token, '>')) {
			throw new IfsException(74006);
		}
		if (!isSpecial(token, '@')) {
			invalid(token);
		}
		domain_ = parseDomain();
	}

	/**
	 * "@" domain *("," "@" domain) ":", kept as written without the ':'.
	 */
	private void parseRoute()
		throws IfsException
	{
		StringBuffer route = new StringBuffer();
		do {
			if (route.length() > 0) {
				index_++; // the ','
				route.append(',');
			}
			expect('@');
			route.append('@').append(parseDomain());
		} while (isSpecial(peek(), ','));
		expect(':');
		route_ = route.toString();
	}

	/**
	 * An atom or domain literal, then atoms after each '.'.
	 */
	private String parseDomain()
		throws IfsException
	{
		Token token = next();
		if (token == null || isSpecial(token, '>')) {
			throw new IfsException(74006);
		}
		if (token.kind != ATOM && token.kind != LITERAL) {
			invalid(token);
		}
		StringBuffer domain = new StringBuffer(token.raw);
		while (isSpecial(peek(), '.')) {
			index_++;
			token = next();
			if (token == null) {
				throw new IfsException(74004);
			}
			if (token.kind != ATOM) {
				invalid(token);
			}
			domain.append('.').append(token.raw);
		}
		return domain.toString();
	}

	private Token word()
		throws IfsException
	{
		Token token = next();
		if (token == null) {
			throw new IfsException(74004);
		}
		if (token.kind != ATOM && token.kind != QUOTED) {
			invalid(token);
		}
		return token;
	}

	private void expect(char c)
		throws IfsException
	{
		Token token = next();
		if (token == null) {
			throw new IfsException(74004);
		}
		if (!isSpecial(token, c)) {
			invalid(token);
		}
	}

	private Token peek() {
		return (index_ < tokens_.size()) ? (Token)tokens_.elementAt(index_) : null;
	}

	private Token next() {
		Token token = peek();
		if (token != null) {
			index_++;
		}
		return token;
	}

	private static boolean isSpecial(Token token, char c) {
		return token != null && token.kind == SPECIAL && token.raw.charAt(0) == c;
	}

	/**
	 * Throws the error for a token found where it may not stand: 74002 for a letter, 74003 for a
	 * digit, 74001 for any other character.
	 */
	private static void invalid(Token token)
		throws IfsException
	{
		char c = token.raw.charAt(0);
		int code = Character.isLetter(c) ? 74002 : Character.isDigit(c) ? 74003 : 74001;
		throw new IfsException(code, new Object[] { String.valueOf(c) });
	}

	/**
	 * Splits the text into atoms, quoted strings, domain literals and special characters.
	 * White space is dropped; comments are dropped too, the last one being kept in comment_.
	 */
	private Vector tokenize(String text)
		throws IfsException
	{
		Vector tokens = new Vector();
		int length = text.length();
		int i = 0;

		while (i < length) {
			char c = text.charAt(i);
			int start = i;
			if (c == ' ' || c == '\t' || c == '\r' || c == '\n') {
				i++;
			}
			else if (c == '(' || c == '"' || c == '[') {
				StringBuffer value = new StringBuffer();
				i = scanDelimited(text, i, c == '(' ? ')' : c == '"' ? '"' : ']', value);
				if (c == '(') {
					if (value.toString().trim().length() > 0) {
						comment_ = value.toString().trim();
					}
				}
				else {
					tokens.addElement(new Token(c == '"' ? QUOTED : LITERAL,
						text.substring(start, i), value.toString()));
				}
			}
			else if (SPECIALS.indexOf(c) >= 0) {
				i++;
				tokens.addElement(new Token(SPECIAL, String.valueOf(c), String.valueOf(c)));
			}
			else {
				while (i < length && SPECIALS.indexOf(text.charAt(i)) < 0
				       && " \t\r\n".indexOf(text.charAt(i)) < 0) {
					i++;
				}
				String atom = text.substring(start, i);
				tokens.addElement(new Token(ATOM, atom, atom));
			}
		}
		return tokens;
	}

	/**
	 * Reads the quoted string, comment or domain literal opening at text[start] up to its closing
	 * character; comments nest, and a backslash takes the next character as it is. The content
	 * goes into value without the delimiters and backslashes. Returns the index after the close.
	 */
	private static int scanDelimited(String text, int start, char close, StringBuffer value)
		throws IfsException
	{
		char open = text.charAt(start);
		int depth = 1;
		int i = start + 1;

		while (i < text.length()) {
			char c = text.charAt(i++);
			if (c == '\\' && i < text.length()) {
				c = text.charAt(i++);
			}
			else if (c == close && --depth == 0) {
				return i;
			}
			else if (c == open && open == '(') {
				depth++;
			}
			value.append(c);
		}
		throw new IfsException(74004);
	}
}
