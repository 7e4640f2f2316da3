package oracle.ifs.protocols.email.parser;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Passes the base stream through unchanged, counting the bytes and the line feeds read from it.
 */
public class CountingFilterInputStream extends FilterInputStream 
   implements CountingFilterInterface {

  /**
   * Bytes and LF characters handed out so far.
   */
  private int byteCount_ = 0;
  private int lineCount_ = 0;

  /**
   * Filter to count a stream
   */
  public CountingFilterInputStream(InputStream baseStream) {
    super(baseStream);
  }

  /**
   * Read a single byte from the base stream
   */
  public int read() throws IOException {
    int result = in.read();

    if (result >= 0) {
      byteCount_++;
      if (result == '\n') {
        lineCount_++;
      }
    }
    return result;
  }

  /**
   * Read a maximum of len bytes, starting at offset "off" into the buffer.
   * @return The number of bytes read.
   */
  public int read(byte[] b, int off, int len) throws IOException {
    int result = in.read(b, off, len);

    // Only the bytes actually delivered are counted; -1 and 0 leave the counts alone.
    for (int i = 0; i < result; i++) {
      if (b[off + i] == '\n') {
        lineCount_++;
      }
    }
    if (result > 0) {
      byteCount_ += result;
    }
    return result;
  }

  /**
   * Interface for reporting the bytes from an underlying stream
   */
  public int getByteCount() {
    return byteCount_;
  }

  /**
   * Interface for reporting the end of line characters
   */
  public int getLineCount() {
    return lineCount_;
  }
}
