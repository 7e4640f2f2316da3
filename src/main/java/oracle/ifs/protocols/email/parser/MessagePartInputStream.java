package oracle.ifs.protocols.email.parser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Stack;

import oracle.ifs.common.IfsException;
import oracle.ifs.protocols.email.beans.BodyPart;

/**
 * Passes an RFC 822 message through unchanged and parses it while it is read. The header fields
 * of the message are handed to a MessageParserInterface, and the MIME structure is built as a tree
 * of BodyParts whose offsets index into the bytes passed on. When the end of the message has been
 * read, the callback's process methods are called, before the stream is closed.
 */
public class MessagePartInputStream extends InputStream {

  /**
   * Parse states of one entity (the message or one of its parts). HEADER reads the header block
   * up to the blank line; BODY passes a leaf body, or the body of a message/rfc822 part whose
   * nested message is parsed as a child; MULTIPART passes a multipart body one segment at a time.
   */
  private final static int STATE_HEADER    = 0;
  private final static int STATE_BODY      = 1;
  private final static int STATE_MULTIPART = 2;

  /**
   * Error for a message whose MIME structure cannot be parsed.
   */
  private final static int ERR_BAD_BODYPART = 74010;

  private CountingFilterInputStream cis_;
  private MessageParserInterface callback_;
  private Hashtable keywordHash_;

  /**
   * The entities being read, innermost on top. The stream ends when the stack is empty.
   */
  private Stack entities_ = new Stack();

  /**
   * Bytes and LF characters passed on so far. Every byte is passed on unchanged and in order, so
   * offset_ is the absolute offset of the next byte.
   */
  private long offset_ = 0;
  private long lineCount_ = 0;
  private int lastByte_ = -1;

  private byte[] tinyBuffer_ = new byte[1];

  /**
   * One entity of the message: the message itself, a part of a multipart, or the message inside a
   * message/rfc822 part.
   */
  private static class Entity {
    BodyPart part_;
    /** The stream that ends where this entity ends. */
    InputStream in_;
    MultipartFilterInputStream multi_;
    /** Only the header fields of the message itself go to the callback. */
    boolean top_;
    int state_ = STATE_HEADER;
    /** The header line being read, and the field it continues. */
    ByteArrayOutputStream line_ = new ByteArrayOutputStream();
    StringBuffer field_;
    String boundary_;
    long bodyOffset_;
    long bodyLines_;
    /** Set once the close-delimiter of a multipart has been passed. */
    boolean closed_;

    Entity(BodyPart part, InputStream in, boolean top) {
      part_ = part;
      in_ = in;
      top_ = top;
    }
  }

  /**
   * Filter to parse a message
   */
  public MessagePartInputStream(CountingFilterInputStream cis,
                                MessageParserInterface callback,
                                BodyPart root,
                                Hashtable keywordHash) {
    cis_ = cis;
    callback_ = callback;
    keywordHash_ = keywordHash;

    root.setHeaderOffset(0);
    entities_.push(new Entity(root, cis, true));
  }

  /**
   * Read a single byte
   */
  public int read() throws IOException {
    int result;

    while ((result = read(tinyBuffer_, 0, 1)) == 0) {
    }
    return (result < 0) ? -1 : (tinyBuffer_[0] & 0xff);
  }

  /**
   * Read a maximum of len bytes, starting at offset "off" into the buffer.
   * @return The number of bytes read, or -1 once the whole message has been read.
   */
  public int read(byte[] b, int off, int len) throws IOException {
    int result = 0;

    if (len <= 0) {
      return 0;
    }
    // A step that only moves the parse on returns 0, so steps are taken until bytes come or the
    // last entity has ended.
    while (result == 0 && !entities_.empty()) {
      result = step(b, off, len);
    }
    return (result == 0) ? -1 : result;
  }

  /**
   * Closes the base stream.
   */
  public void close() throws IOException {
    cis_.close();
  }

  /**
   * Reads from the innermost entity. Returns the number of bytes passed on, or 0 when the parse
   * only moved on.
   */
  private int step(byte[] b, int off, int len) throws IOException {
    Entity e = (Entity) entities_.peek();
    int result;

    switch (e.state_) {
      case STATE_HEADER:
        result = e.in_.read();
        if (result < 0) {
          // The entity ends inside its header block, so its body is empty
          endHeader(e);
          return 0;
        }
        b[off] = (byte) result;
        pass(b, off, 1);
        headerByte(e, result);
        return 1;

      case STATE_BODY:
        result = e.in_.read(b, off, len);
        if (result < 0) {
          endEntity();
          return 0;
        }
        pass(b, off, result);
        return result;

      default:
        result = e.multi_.read(b, off, len);
        if (result >= 0) {
          pass(b, off, result);
          return result;
        }
        nextSegment(e);
        return 0;
    }
  }

  /**
   * Counts the bytes passed on.
   */
  private void pass(byte[] b, int off, int len) {
    for (int i = off; i < off + len; i++) {
      if (b[i] == '\n') {
        lineCount_++;
      }
    }
    if (len > 0) {
      offset_ += len;
      lastByte_ = b[off + len - 1];
    }
  }

  /**
   * Collects a header line; an LF ends it, and an empty line ends the header block.
   */
  private void headerByte(Entity e, int c) throws IOException {
    if (c != '\n') {
      e.line_.write(c);
    } else if (headerLine(e)) {
      endHeader(e);
    }
  }

  /**
   * Takes the collected line (without its CR LF). A line starting with a space or tab continues
   * the field before it. Returns true for the empty line.
   */
  private boolean headerLine(Entity e) throws IOException {
    byte[] line = e.line_.toByteArray();
    int length = line.length;

    e.line_.reset();
    if (length > 0 && line[length - 1] == '\r') {
      length--;
    }
    if (length == 0) {
      return true;
    }
    // ISO-8859-1 maps each byte to one char, so no byte of a header is lost.
    String text = new String(line, 0, length, "ISO-8859-1");
    if (line[0] == ' ' || line[0] == '\t') {
      if (e.field_ != null) {
        e.field_.append(text);
      }
    } else {
      headerField(e);
      e.field_ = new StringBuffer(text);
    }
    return false;
  }

  /**
   * Stores the field collected so far in the part, and for the message itself hands it to the
   * callback. A line without a colon is not a field and is skipped.
   */
  private void headerField(Entity e) throws IOException {
    if (e.field_ == null) {
      return;
    }
    String field = e.field_.toString();
    e.field_ = null;

    int colon = field.indexOf(':');
    if (colon <= 0) {
      return;
    }
    String name = field.substring(0, colon).trim();
    String value = field.substring(colon + 1).trim();
    String key = name.toUpperCase();

    // Readers look header fields up by upper-case name.
    e.part_.addHeader(key, value);
    if (key.equals("CONTENT-TYPE")) {
      contentType(e, value);
    } else if (key.equals("CONTENT-TRANSFER-ENCODING")) {
      e.part_.setEncoding(value);
    }

    if (e.top_) {
      try {
        callback_.process(name, value);
        callback_.process((Integer) keywordHash_.get(key), value, null);
      } catch (IfsException ie) {
        throw new IOException(ie);
      }
    }
  }

  /**
   * Sets type, subtype and charset of the part from a Content-Type value, and keeps its boundary.
   * A value without a '/' leaves the TEXT/PLAIN defaults.
   */
  private void contentType(Entity e, String value) {
    int semi = value.indexOf(';');
    String media = (semi < 0) ? value : value.substring(0, semi);
    int slash = media.indexOf('/');

    if (slash > 0) {
      e.part_.setContentType(media.substring(0, slash).toUpperCase());
      e.part_.setContentSubtype(media.substring(slash + 1).toUpperCase());
    }

    Hashtable params = new Hashtable();
    // Each parameter is name=value or name="quoted value", after a ';'.
    while (semi >= 0) {
      int start = semi + 1;
      int eq = value.indexOf('=', start);
      semi = value.indexOf(';', start);
      if (eq < 0) {
        break;
      }
      if (semi >= 0 && semi < eq) {
        continue;
      }
      String name = value.substring(start, eq).trim().toUpperCase();
      int i = eq + 1;
      while (i < value.length() && Character.isWhitespace(value.charAt(i))) {
        i++;
      }
      if (i < value.length() && value.charAt(i) == '"') {
        StringBuffer quoted = new StringBuffer();
        for (i++; i < value.length() && value.charAt(i) != '"'; i++) {
          if (value.charAt(i) == '\\' && i + 1 < value.length()) {
            i++;
          }
          quoted.append(value.charAt(i));
        }
        params.put(name, quoted.toString());
        semi = value.indexOf(';', i);
      } else {
        params.put(name, ((semi < 0) ? value.substring(i) : value.substring(i, semi)).trim());
      }
    }

    e.part_.setCharset((String) params.get("CHARSET"));
    e.boundary_ = (String) params.get("BOUNDARY");
  }

  /**
   * The header block has ended: the body starts here. A multipart body is read through a
   * MultipartFilterInputStream; the body of a message/rfc822 part is parsed as a nested message.
   */
  private void endHeader(Entity e) throws IOException {
    if (e.line_.size() > 0) {
      // The last line had no line end
      headerLine(e);
    }
    headerField(e);

    e.part_.setBodyOffset(offset_);
    e.bodyOffset_ = offset_;
    e.bodyLines_ = lineCount_;
    e.state_ = STATE_BODY;

    String type = e.part_.getContentType().toUpperCase();
    if (type.startsWith("MULTIPART/")) {
      if (e.boundary_ == null) {
        throw new IOException(new IfsException(ERR_BAD_BODYPART));
      }
      e.multi_ = new MultipartFilterInputStream(e.in_, e.boundary_);
      e.state_ = STATE_MULTIPART;
    } else if (type.equals("MESSAGE/RFC822")) {
      // The nested message ends where this part ends
      addChild(e, e.in_);
    }
  }

  /**
   * The multipart stream stopped at a delimiter or at its end. Moves it on: a delimiter is passed
   * on, after it a part is parsed as a child or the postamble is passed on.
   */
  private void nextSegment(Entity e) throws IOException {
    int state = e.multi_.getState();

    if (state == MultipartFilterInputStream.EXT_STATE_END_OF_FILE) {
      // Without its close-delimiter the multipart is cut short; without parts it is empty
      if (!e.closed_ || e.part_.getSubParts().size() == 0) {
        throw new IOException(new IfsException(ERR_BAD_BODYPART));
      }
      endEntity();
    } else if (state == MultipartFilterInputStream.EXT_STATE_BOUNDARY) {
      e.multi_.reset();
      if (e.multi_.getState() == MultipartFilterInputStream.EXT_STATE_BODY_PART && !e.closed_) {
        addChild(e, e.multi_);
      } else {
        e.closed_ = true;
      }
    } else {
      // Exposes the delimiter the stream stopped at
      e.multi_.reset();
    }
  }

  /**
   * Starts a child part of e, read from in. Parts of a multipart/digest are messages unless they
   * say otherwise.
   */
  private void addChild(Entity e, InputStream in) {
    BodyPart child = new BodyPart();

    if (e.part_.getContentType().equalsIgnoreCase("MULTIPART/DIGEST")) {
      child.setContentType("MESSAGE");
      child.setContentSubtype("RFC822");
    }
    child.setHeaderOffset(offset_);
    e.part_.addChild(child);
    entities_.push(new Entity(child, in, false));
  }

  /**
   * The innermost entity has ended here. Once the message itself has ended the callback is told.
   */
  private void endEntity() throws IOException {
    Entity e = (Entity) entities_.pop();
    long lines = lineCount_ - e.bodyLines_;

    // A last line without its line end still counts as a line.
    if (offset_ > e.bodyOffset_ && lastByte_ != '\n') {
      lines++;
    }
    e.part_.setEndOffset(offset_);
    e.part_.setByteCount(offset_ - e.bodyOffset_);
    e.part_.setLineCount(lines);

    if (entities_.empty()) {
      try {
        callback_.process(cis_.getByteCount(), cis_.getLineCount());
        callback_.process();
      } catch (IfsException ie) {
        throw new IOException(ie);
      }
    }
  }
}
