/*
 * Decodes a quoted-printable byte stream as it is read. read() pulls raw bytes from the wrapped
 * stream one at a time and turns each "=XY" hex escape into a single byte. It drops soft line
 * breaks and passes printable characters and white space through. The array read methods just loop
 * over read(). Once the base stream ends, endOfStream stops all further reading.
 */
package oracle.ifs.protocols.email.parser;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class QuotedPrintableFilterInputStream extends FilterInputStream {
   private final static boolean DEBUG = false;

   /**
    * Filter to view a quoted printable stream
    */
   public QuotedPrintableFilterInputStream(InputStream baseStream) {
      super(baseStream);

      element = 0;
      endOfStream = false;
   }

   String buffer;
   boolean endOfStream;

   /**
    * Read a maximum of b.length bytes into the buffer.
    * @return the number of bytes read
    */
   public int read(byte[] b) throws IOException {
      return read(b, 0, b.length);
   }
   
   /**
    * Read a maximum of len bytes, starting at offset "off" into the buffer.
    * @return the number of bytes read
    */
   public int read(byte[] b, int off, int len) throws IOException {
      int i=off;
      int count=0;
      int chr=0;

      // Decodes one byte at a time through read()
      while (count < len && (chr = read()) >= 0) {
         b[i]=(byte)chr;
         count++;
         i++;
      }
         
      
      // Fills up to len bytes and stops early at end of stream. If nothing was copied, chr is
      // returned instead: -1 at end of stream, or 0 when len is 0, so callers see -1 only when no
      // bytes came.
      if (count == 0) {
         count = chr;
      }
      return count;
   }

      /**
       * Holds a raw byte already read from the base stream but not yet decoded, or -1 when the
       * next byte must be fetched; it is back to -1 whenever read() returns.
       */
      private int curByte_ = -1;
       /**
        * Read a single byte from the buffer
        */
       public int read() throws IOException {
      int result = 0;
      boolean done = false;

      if (DEBUG) 
         System.err.println("QP READ()");


      // Once endOfStream is set, every later call returns -1 without touching the base stream.
      if (!endOfStream) {
         do {
            if (curByte_ < 0) {
               curByte_ = baseRead();
               if (curByte_ < 0) {
                  result = -1;
                  endOfStream = true;
                  done = true;
                  continue;
               }
            }

            if (curByte_ == '=') {
               // Read in the next element
               curByte_ = baseRead();
               if (curByte_ < 0) {
                  result = -1;
                  curByte_ = -1;
                  endOfStream = true;
                  done = true;
                  continue;
               }
               
               // Soft line break: skip the line ending
               if (curByte_ == '\r') {
                  curByte_ = baseRead();
                  
                  if (curByte_ == '\n') {
                     curByte_ = -1;
                  }
                  continue;
               } else if (curByte_ == '\n') {
                  curByte_ = baseRead();
                  if (curByte_ == '\r') {
                     curByte_ = -1;
                  }
                  continue;
               }

               // Two uppercase hex digits form one byte, high nibble first: "=3D" gives 3 << 4 =
               // 48, then 48 | 13 = 61, the '=' character.
               switch(curByte_) {
                  case ('0') : result=0; break;
                  case ('1') : result=1; break;
                  case ('2') : result=2; break;
                  case ('3') : result=3; break;
                  case ('4') : result=4; break;
                  case ('5') : result=5; break;
                  case ('6') : result=6; break;
                  case ('7') : result=7; break;
                  case ('8') : result=8; break;
                  case ('9') : result=9; break;
                  case ('A') : result=10; break;
                  case ('B') : result=11; break;
                  case ('C') : result=12; break;
                  case ('D') : result=13; break;
                  case ('E') : result=14; break;
                  case ('F') : result=15; break;
               }
               result = result << 4;

               curByte_ = baseRead();
               if (curByte_ < 0) {
                  result = -1;
                  done = true;
               } else {
                  switch(curByte_) {
                     case ('0') : result |= 0; break;
                     case ('1') : result |= 1; break;
                     case ('2') : result |= 2; break;
                     case ('3') : result |= 3; break;
                     case ('4') : result |= 4; break;
                     case ('5') : result |= 5; break;
                     case ('6') : result |= 6; break;
                     case ('7') : result |= 7; break;
                     case ('8') : result |= 8; break;
                     case ('9') : result |= 9; break;
                     case ('A') : result |= 10; break;
                     case ('B') : result |= 11; break;
                     case ('C') : result |= 12; break;
                     case ('D') : result |= 13; break;
                     case ('E') : result |= 14; break;
                     case ('F') : result |= 15; break;
                  }
               }
               done = true;
               curByte_ = -1;
            } else if (curByte_ > 32 && curByte_ < '=') {
               // Return simple characters
               result = curByte_;
               curByte_ = -1;
               done = true;
            } else if (curByte_ > '=' && curByte_ < 127) {
               result = curByte_;
               curByte_ = -1;
               done = true;
            } else {
               switch(curByte_) {
                  case ('\r') : 
                  case ('\n') :
                  case ('\t') :
                  case (' ') : 
                     // Return simple characters
                     result = curByte_;
                     curByte_ = -1;
                     done = true;
                     break;
                  // Any other byte, such as another control character or a byte above 126, is
                  // returned as 0 rather than dropped.
                  default :
                     // Other characters come out as 0
                     result = 0;
                     curByte_ = -1;
                     done = true;
                     break;
               }
            }
         } while (!done);
      } else {
         result = -1;
      }
      return result;
   }

   int element;
   /**
    * Every raw byte passes through here; with DEBUG set it also logs the byte to standard error.
    */
   private int baseRead() throws IOException {
      int result;

      result = in.read();

      if (DEBUG) {
         System.err.print(" THE CHARACTER=");

         if (result < 0) {
            System.err.print("END OF STREAM");
         } else if (result > 32) {
            System.err.print((char)result);
         } else {
            System.err.print("Control (" + result + ")");
         }
         System.err.println("");
      }

      return result;
   }
}
