package oracle.ifs.protocols.email.parser;

import java.util.Dictionary;

import oracle.ifs.common.IfsException;

/**
 * Receives what MessagePartInputStream finds in a message while the message is read.
 */
public interface MessageParserInterface {

  /**
   * Called for each field of the message header, with the field name as written in the message
   * and its unfolded value.
   */
  public void process(String keyword, String parameters)
      throws IfsException;

  /**
   * Called for each field of the message header, with the number the keyword table gives its
   * upper-case name (null when the table has none), its value and its parameters (may be null).
   */
  public void process(Integer keywordNumber, String parameter, Dictionary parameterTable)
      throws IfsException;

  /**
   * Called once, when the whole message has been read and its body part tree is complete.
   */
  public void process()
      throws IfsException;

  /**
   * Called once at the end of the message with its size in bytes and its number of lines.
   */
  public void process(int byteCount, int lineCount)
      throws IfsException;
}
