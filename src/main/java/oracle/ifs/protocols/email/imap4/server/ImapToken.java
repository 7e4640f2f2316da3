package oracle.ifs.protocols.email.imap4.server;

/**
 * A piece of response text that is sent to the client exactly as it is:
 * no quoting, no literal notation and no NIL substitution. It is used for
 * atoms such as FLAGS or \Seen, for separators and parentheses, and for
 * ready-made protocol lines such as the continuation request.
 */
class ImapToken
{
  String string_;

  ImapToken(String string)
  {
    string_ = string;
  }
}
