package oracle.ifs.protocols.email.parser;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * For MIME content types
 */
public class MultipartFilterInputStream extends FilterInputStream 
   implements CountingFilterInterface {
  private final static boolean DEBUG = false;

  
  /**
   * Internal scan states. INIT only lasts until the constructor's first fillBuffer() call. In the
   * AT_*, END_* and CLOSED states read returns -1 until reset() moves the stream on.
   */
  private final int STATE_STREAM            = 0;
  private final int STATE_FOUND_BOUNDARY    = 1;
  private final int STATE_AT_BOUNDARY       = 2;
  private final int STATE_FOUND_FINAL_BOUNDARY = 3;
  private final int STATE_AT_FINAL_BOUNDARY    = 4;
  private final int STATE_CLOSED               = 5;
  private final int STATE_INIT                 = 6;
  private final int STATE_MAYBE_BOUNDARY       = 7;
  private final int STATE_FOUND_END            = 8;
  private final int STATE_AT_END               = 9;
  private final int STATE_MAYBE_FINAL          = 10;
  private final int STATE_IN_BOUNDARY          = 11;
  private final int STATE_IN_FINAL_BOUNDARY    = 12;
  private final int STATE_END_BOUNDARY         = 13;
  private final int STATE_END_FINAL_BOUNDARY   = 14;

  /** The stream is in the preamble stage before any boundaries. */
  public static final int EXT_STATE_PREAMBLE      = 1;
  /** The stream is in a boundary marker */
  public static final int EXT_STATE_BOUNDARY      = 2;
  /** The stream is in the body part */
  public static final int EXT_STATE_BODY_PART     = 3;
  /** The stream is in the postamble after the last boundary */
  public static final int EXT_STATE_POSTAMBLE     = 4;
  /** The stream is at the end of file.  No more boundaries to read */
  public static final int EXT_STATE_END_OF_FILE   = 5;

  
  boolean inFinal_=false;
  /**
   * Bytes in tmpBuf_ from tmpBufOutIndex_ up to tmpBufBoundIndex_ may be handed to the caller.
   * Bytes from tmpBufBoundIndex_ to tmpBufEndIndex_ are held back because a boundary starts there
   * or may start there.
   */
  int    tmpBufOutIndex_;
  int    tmpBufEndIndex_;
  int tmpBufBoundIndex_;

  int          state_;
  int          lineCount_ = 0;

  byte [] tmpBuf_;
  byte [] boundary_;
  byte [] final_;
  private int externalState_ = EXT_STATE_PREAMBLE;

  
  /**
   * Filter to view a MIME content type
   */
  public MultipartFilterInputStream(InputStream baseStream,
				    String boundaryStr) 
    throws IOException {
    super(baseStream);
  
    String finalBoundaryStr;
 
    // Both markers include the line break before the dashes, so that break belongs to the boundary
    // and not to the body part. For boundary "xyz", boundary_ is CR LF "--xyz" CR LF (9 bytes) and
    // final_ is CR LF "--xyz--" CR LF (11 bytes), so final_ is always two bytes longer.
    boundaryStr = "\r\n" + "--" + boundaryStr;
    finalBoundaryStr = boundaryStr + "--\r\n" ;
    boundaryStr = boundaryStr + "\r\n" ;

    // getBytes() uses the platform default charset.
    boundary_=boundaryStr.getBytes();
    final_=finalBoundaryStr.getBytes();

    tmpBuf_=new byte[4096];

    tmpBufOutIndex_=0;
    tmpBufEndIndex_=0;
    tmpBufBoundIndex_=0;
    state_ = STATE_INIT;
    // Primes the buffer and looks for the first boundary. A boundary at the very start leaves the
    // stream at AT_BOUNDARY with an empty preamble.
    fillBuffer();
  }
  
  String buffer;
  boolean done;
   

  /**
   * Read a maximum of b.length bytes into the buffer.
   * @return The number of bytes read.
   */
  public int read(byte[] b) throws IOException {
    return read(b, 0, b.length);
  }
  
  private int baseRead() throws IOException {
     int result;
     
     result = in.read();

     if (DEBUG) {
        if (result < 0) {
           printState("baseRead()", result);
        } else {
           printState("baseRead() " + result + " '" + (char)result + "'", result);
        }
     }

     return result;
  }
  
  void printState(String msg, int state) {
     if (DEBUG) {
        switch(state) {
           case STATE_STREAM : 
              System.err.println(msg + " STATE_STREAM");
              break;
           case  STATE_FOUND_BOUNDARY:
              System.err.println(msg + "  STATE_FINAL_BOUNDARY");
              break;   
           case STATE_AT_BOUNDARY:
              System.err.println(msg + " STATE_AT_BOUNDARY");
              break;    
           case STATE_FOUND_FINAL_BOUNDARY:
              System.err.println(msg + " STATE_FOUND_FINAL_BOUNDARY");
              break;    
           case STATE_AT_FINAL_BOUNDARY:
              System.err.println(msg + " STATE_AT_FINAL_BOUNDARY");
              break;    
           case STATE_CLOSED :
              System.err.println(msg + " STATE_CLOSED");
              break;    
           case STATE_INIT:
              System.err.println(msg + " STATE_INIT");
              break;  
           case STATE_MAYBE_BOUNDARY:
              System.err.println(msg + " STATE_MAYBE_BOUNDARY");
              break;     
           case STATE_FOUND_END: 
              System.err.println(msg + " STATE_FOUND_END");
              break;      
           case  STATE_AT_END:
              System.err.println(msg + " STATE_AT_END");
              break;      
           case  STATE_MAYBE_FINAL:
              System.err.println(msg + " STATE_MAYBE_FINAL");
              break;    
           case STATE_IN_BOUNDARY:
              System.err.println(msg + " STATE_IN_BOUNDARY");
              break;           
           case  STATE_IN_FINAL_BOUNDARY:
              System.err.println(msg + " STATE_IN_FINAL_BOUNDARY");
              break;
           case  STATE_END_BOUNDARY:
              System.err.println(msg + " STATE_END_BOUNDARY");
              break;
           case  STATE_END_FINAL_BOUNDARY:
              System.err.println(msg + " STATE_END_BOUNDARY");
              break; 
              
           default:
              System.err.println(msg + " UNKNOWN STATE ? " + state);
              break;
              
        }
     }
  }
  
  void printExternalState(String msg) {
     if (DEBUG) {
        switch(externalState_) {
           case EXT_STATE_BOUNDARY :
              System.err.println(msg + " EXT_STATE_BOUNDARY");
              break;
           case  EXT_STATE_BODY_PART:
              System.err.println(msg + "  EXT_STATE_BODY_PART");
              break;   
           case EXT_STATE_POSTAMBLE:
              System.err.println(msg + " EXT_STATE_POSTAMBLE");
              break;    
           case EXT_STATE_END_OF_FILE:
              System.err.println(msg + " EXT_STATE_END_OF_FILE");
              break;    
        }
     }
  }
  
  /**
   * An additional state used to make the output framed.  The getState() call
   * identified where we are in the multipart structure :
   */
  public int getState() {
     return externalState_;
  }

  
  /**
   * Read a maximum of len bytes, starting at offset "off" into the buffer.
   * @return The number of bytes read.
   */
  public int read(byte[] b,
                  int off,
                  int len) throws IOException {
     int result = 0;
     int i;
     
     if (DEBUG) {
        System.err.println("Trying For Read : " + len + " states=" + state_ + "/" + externalState_);
        printState("   ", state_);
     }
     
     switch (state_) {
        case STATE_AT_BOUNDARY : 
        case STATE_AT_FINAL_BOUNDARY : 
        case STATE_CLOSED: 
        case STATE_AT_END:
        case STATE_END_BOUNDARY :
        case STATE_END_FINAL_BOUNDARY:
           result=-1;
           break;
        default: 
           i=off;

           // Copies len bytes only when strictly more than len are deliverable. Otherwise it
           // copies just up to tmpBufBoundIndex_, so a call may return fewer than len bytes.
           if (len < tmpBufBoundIndex_ - tmpBufOutIndex_) {
              // Easy Case - just pull out the num bytes in a single copy
              for (result=0 ; result<len ; result++) {
                 b[i]=tmpBuf_[tmpBufOutIndex_++];
                 
                 // lineCount_ counts every delivered LF, including those in boundary bytes read
                 // after reset().
                 if (b[i] == '\n') {
                    lineCount_++;
                 }
                 
                 i++;
              }
           } else {
              // We are beyond the boundary. Copy as far as the Boundary indicator
              // another read will catch the boundary problem 
              result = 0;
              while (tmpBufOutIndex_<tmpBufBoundIndex_) {
                 b[i]=tmpBuf_[tmpBufOutIndex_++];
                 
                 if (b[i] == '\n') {
                    lineCount_++;
                 }
                 
                 i++;
                 result++;
              }
           }
           
           // All deliverable bytes are used up. Either the held-back boundary has been reached, or
           // in the default case the buffer is compacted, refilled and rescanned. A call that has
           // copied nothing yet reads again from the new state.
           if (tmpBufOutIndex_ >= tmpBufBoundIndex_) {
              switch (state_) {
                 case STATE_FOUND_BOUNDARY:
                    state_ = STATE_AT_BOUNDARY;
                    break;
                    
                 case STATE_FOUND_END :
                    externalState_ = EXT_STATE_END_OF_FILE;
                    state_ = STATE_AT_END;
                    break;
                    
                 case STATE_FOUND_FINAL_BOUNDARY :
                    state_ = STATE_AT_FINAL_BOUNDARY;
                    break;
                    
                 case STATE_AT_BOUNDARY :
                 case STATE_AT_FINAL_BOUNDARY :
                 case STATE_CLOSED :
                 case STATE_AT_END :
                    // Do nothing                    
                    break;

                 // The boundary bytes exposed by reset() have now all been read.
                 case STATE_IN_BOUNDARY :
                    state_ = STATE_END_BOUNDARY;
                    break;

                 case STATE_IN_FINAL_BOUNDARY :
                    state_ = STATE_END_FINAL_BOUNDARY;
                    break;
                     
                 default :
                    fillBuffer();
              }
           }		    
           if (DEBUG) {
              System.err.println(" got=" + result);
              printState("   ", state_);
           }
           break;	       
     }

     return (result == 0 && len > 0) ? read(b, off, len) : result;
  }
  
  /**
   * To move onto the next boundary, we need to read in all the characters up to 
   * a boundary. This is done by simply draining the stream. Hence when
   * this method is invoked, we need to repoint the state to give a vaild
   * read once more.
   */
  public void reset() throws IOException {
     // This is not the InputStream mark/reset pair; it steps the multipart frame. At a boundary it
     // exposes the boundary bytes for reading. Once those are read, it resumes with the next body
     // part, or with the postamble after the final boundary. In any other state it does nothing,
     // and an IOException from refilling is passed on.
     try {
        switch (state_) {
           case   STATE_AT_BOUNDARY:
              externalState_ = EXT_STATE_BOUNDARY;
              state_=STATE_IN_BOUNDARY;                 
              // Widens the deliverable range to cover the marker, e.g. 9 more bytes for boundary
              // "xyz".
              tmpBufBoundIndex_ = tmpBufBoundIndex_ + boundary_.length;               
              break;
           case   STATE_AT_FINAL_BOUNDARY:
              externalState_ = EXT_STATE_BOUNDARY;
              state_=STATE_IN_FINAL_BOUNDARY;	
              tmpBufBoundIndex_ = Math.min(tmpBufBoundIndex_ + final_.length, tmpBufEndIndex_);
              break;
           case   STATE_AT_END:
              externalState_ = EXT_STATE_END_OF_FILE;
              break;
           case   STATE_END_BOUNDARY:
              externalState_ = EXT_STATE_BODY_PART;
              state_ = STATE_STREAM;
              fillBuffer();
              break;
           case   STATE_END_FINAL_BOUNDARY:
              externalState_ = EXT_STATE_POSTAMBLE;
              state_ = STATE_STREAM;
              fillBuffer();
              break;
        }
     } catch (IOException ioe) {
        throw ioe;
     }
  }

  
  private byte [] tinyBuffer_ = new byte[1];
  /**
   * Read a single byte from the buffer
   */
  public int read() throws IOException {
     int result;

     result=0;
     // read(byte[],int,int) refills the buffer itself, so a byte or -1 arrives; the loop stays as
     // a guard against 0.
     while ((result=read(tinyBuffer_, 0, 1)) == 0 ) {
     }

     if (result < 0) {
        result = -1;
     } else {
        result = tinyBuffer_[0] & 0xff;
     }

     return result;
  }
  
   /**
   * Convenience method to determine if the stream is at a boundary
   */
  boolean isBoundary() {
     return (state_ == STATE_AT_FINAL_BOUNDARY || state_ == STATE_AT_BOUNDARY ||
             state_ == STATE_AT_END);
  }
  
   /**
   * Convenience method to determine if the stream is at the final boundary
   */
  boolean isFinal() {
     return (state_ == STATE_AT_FINAL_BOUNDARY || state_ == STATE_AT_END);
  }
  
   /**
   * Closes the stream. Note : The underlying stream is NOT closed.
   */
  public void close() {
  }
  
  
   /**
   * Interface for reporting the bytes from an underlying stream
   */
  public int getByteCount() {
     int result;
     
     if (in instanceof CountingFilterInterface ) {
        result = ((CountingFilterInterface )in).getByteCount();
        // Subtracts bytes already pulled from the base stream but not yet delivered. For example,
        // a base count of 5000 with end 800 and out 300 gives 4500. The result is -1 when the base
        // stream does not count.
        result = result - (tmpBufEndIndex_ - tmpBufOutIndex_);
     } else {
        result = -1;
     }
     
     return result;
  }
  
  /**
   * Interface for reporting the end of line characters
   */
  public int getLineCount() {
     return lineCount_;
  }

  
  private void fillBuffer() throws IOException {
     int count;
     
     if (DEBUG) {
        System.err.println("FILLING BUFFER State=" +state_ + " Outi=" + tmpBufOutIndex_  + " endi=" + tmpBufEndIndex_);
     }
     
     int j,i;
     
     i=0;
     j=0;
     
     // Moves the unread tail to the front of tmpBuf_ so that a boundary split across two base
     // reads can be matched whole. A candidate held back at the synthetic line break before the
     // first boundary starts before tmpBufOutIndex_, so the tail starts at the lower index.
     if (state_ != STATE_INIT) {
        i = Math.min(tmpBufOutIndex_, tmpBufBoundIndex_);
        
        while (i < tmpBufEndIndex_) {
           tmpBuf_[j] = tmpBuf_[i];
           i++;
           j++;
        }
        
        tmpBufOutIndex_=tmpBufOutIndex_ - Math.min(tmpBufOutIndex_, tmpBufBoundIndex_);
     } else {
        // Indicate that the current output point is prior to the 
        // start of the stream. This makes the boundary test e.g. "\r\n--" match first line
        tmpBuf_[0]='\r';
        tmpBuf_[1]='\n';
        j=2;

        // Starting output at 2 keeps the two synthetic line-break bytes from ever being delivered.
        tmpBufOutIndex_=2;
     }
     

     if ((count=in.read(tmpBuf_, j, tmpBuf_.length-j)) > 0) {
        tmpBufEndIndex_=count+j;
     } else if (count < 0) {
        tmpBufEndIndex_=j;
     } else {
        tmpBufEndIndex_=j;
     }

     boolean ended = (count < 0);

     // This branch is taken only when nothing is buffered and the base stream has ended.
     if (tmpBufEndIndex_ <=0 && count < 0 ) {
        tmpBufBoundIndex_=0;
        tmpBufOutIndex_=0;
        state_=STATE_AT_END;
    } else {       
        i=j;
        j=0;
        
        tmpBufBoundIndex_=0;
        state_ = STATE_STREAM;
        
        // Scans for boundary_[0]. The loop stops on a complete match, or on a possible match cut
        // off by the end of the buffer.
        while (tmpBufBoundIndex_< tmpBufEndIndex_ && state_ != STATE_FOUND_BOUNDARY 
               && state_ != STATE_FOUND_FINAL_BOUNDARY
               && state_ != STATE_MAYBE_BOUNDARY 
               && state_ != STATE_FOUND_END && state_ != STATE_AT_FINAL_BOUNDARY 
               && state_ != STATE_AT_BOUNDARY) {

           if (tmpBuf_[tmpBufBoundIndex_] == boundary_[0]) {
              // ended means the base stream has ended. From here on, count is the number of bytes
              // left from the candidate.
              state_= ended?STATE_FOUND_END:STATE_MAYBE_BOUNDARY;
              count = tmpBufEndIndex_ - tmpBufBoundIndex_;
              
              if (count >= boundary_.length) {          
                 for (i=1 ; i< boundary_.length; i++ ) {
                    if (DEBUG) {
                       System.err.println("Character Test #" + i + ":" + (char)boundary_[i] + " v "
                                          + (char)tmpBuf_[tmpBufBoundIndex_+i]);
                    }
                    
                    if (boundary_[i] != tmpBuf_[tmpBufBoundIndex_+i]) {
                       state_ = STATE_MAYBE_FINAL;
                       break;
                    }
                 }
                 
                 // A whole boundary_ matched, also at the end of input.
                 if (state_ == STATE_MAYBE_BOUNDARY || state_ == STATE_FOUND_END) {
                    // At index 0 nothing precedes the boundary, so reads stop at once; otherwise
                    // the bytes before it are delivered first.
                    state_ = (tmpBufBoundIndex_==0)?STATE_AT_BOUNDARY:STATE_FOUND_BOUNDARY;
                 } else if (state_ == STATE_MAYBE_FINAL) {
                    if (count >= final_.length) {
                       state_ = (tmpBufBoundIndex_==0)?STATE_AT_FINAL_BOUNDARY:STATE_FOUND_FINAL_BOUNDARY;
                       
                       for ( ; i< final_.length; i++ ) {
                          if (DEBUG) {
                             System.err.println("Character Test #" + i + ":" + (char)final_[i] + " v "
                                                + (char)tmpBuf_[tmpBufBoundIndex_+i]);
                          }
                          
                          if (final_[i] != tmpBuf_[tmpBufBoundIndex_+i])  {
                             state_ = STATE_STREAM;
                             // Makes the scan resume at the mismatching byte after the loop
                             // increment. For example, a candidate at 100 that fails at i=5 is
                             // rescanned from 105.
                             tmpBufBoundIndex_=tmpBufBoundIndex_+i - 1;
                             break;
                          }
                       }
                    } else {
                       // At this point we have a partial match of the content.
                       // However - need to be careful about matching too much
                       // as the data may possibly match the boundary
                       for ( ; i< count; i++ ) {
                          if (DEBUG) {
                             System.err.println("Character Test #" + i + ":" + (char)final_[i] + " v "
                                                + (char)tmpBuf_[tmpBufBoundIndex_+i]);
                          }
                          if (final_[i] != tmpBuf_[tmpBufBoundIndex_+i])  {
                             state_ = STATE_STREAM;
                             tmpBufBoundIndex_=tmpBufBoundIndex_+i - 1;
                             break;
                          }
                       }  
                       // A final_ cut off by the buffer end is held back until a refill; at the
                       // end of input, final_ without its trailing CR LF is the final boundary.
                       if (state_ == STATE_MAYBE_FINAL && !ended) {
                          state_ = STATE_MAYBE_BOUNDARY;
                       } else if (state_ == STATE_MAYBE_FINAL && count >= final_.length - 2) {
                          state_ = (tmpBufBoundIndex_==0)?STATE_AT_FINAL_BOUNDARY:STATE_FOUND_FINAL_BOUNDARY;
                       }
                    }
                 } 
              } else if (state_ == STATE_FOUND_END) {
                 // End of input and too short for a boundary: pass the rest through
                 tmpBufBoundIndex_=tmpBufEndIndex_;
              } else {
                 // The candidate is cut off by the end of the buffer. If every available byte fits
                 // boundary_ or final_, the state stays MAYBE_BOUNDARY. The bytes from here on are
                 // then held back until a refill brings the rest.
                 for (i=1 ; i< count; i++ ) {
                    if (boundary_[i] == tmpBuf_[tmpBufBoundIndex_+i] 
                        || final_[i] == tmpBuf_[tmpBufBoundIndex_+i]) {
                       continue;
                    } else {
                       state_ = STATE_STREAM;
                       tmpBufBoundIndex_=tmpBufBoundIndex_+i - 1;
                       break;
                    }
                 }
              }
           }
           tmpBufBoundIndex_++;
        }
     }
     
     // Every stopping state leaves the index one past the CR that began the match. Stepping back
     // holds that CR back with the boundary.
     if (tmpBufBoundIndex_ > 0 && tmpBuf_[tmpBufBoundIndex_-1]=='\r') {
        switch (state_) {
           case STATE_FOUND_BOUNDARY:
           case STATE_FOUND_FINAL_BOUNDARY:
           case STATE_AT_BOUNDARY:
           case STATE_AT_FINAL_BOUNDARY:
           case STATE_MAYBE_BOUNDARY:
           case STATE_MAYBE_FINAL:
              tmpBufBoundIndex_--;
              break;
        }
     }
     
     
     // The end-of-input path sets the index to tmpBufEndIndex_, and the loop increment then passes
     // it by one.
     if (tmpBufBoundIndex_ > tmpBufEndIndex_) {
        tmpBufBoundIndex_=tmpBufEndIndex_;
     }
     
     if (state_ == STATE_AT_END) {
        externalState_ = EXT_STATE_END_OF_FILE;
     }
     
     if (DEBUG) {
        System.err.println("Filled buffer, state=" + state_ + " outi=" + tmpBufOutIndex_ 
                           + " bindex=" + tmpBufBoundIndex_ 
                           + " endi=" + tmpBufEndIndex_ + " count=" + count);
        printState("   ", state_);
     }
     return;
  }
  
}
