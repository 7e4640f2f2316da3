package oracle.ifs.protocols.email.parser;

/**
 * Implemented by filter streams that can tell how far into the original stream the next byte
 * they deliver lies. Stacked filters subtract the bytes they hold back, so the innermost one
 * reports an absolute offset.
 */
public interface CountingFilterInterface {

  /**
   * Interface for reporting the bytes from an underlying stream
   */
  public int getByteCount();

  /**
   * Interface for reporting the end of line characters
   */
  public int getLineCount();
}
