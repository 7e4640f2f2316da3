/*
 * Encodes every byte written into Base64 text on the wrapped stream, three input bytes becoming
 * four alphabet characters, with a CRLF after each 76 output characters. The bulk write methods
 * feed single bytes to write(int), which keeps the pending bytes in b1..b3 and its place in index;
 * close pads any partial group with '=' and ends the last line, so it must be called to finish the
 * output.
 */
package oracle.ifs.protocols.email.tests;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Base64FilterOutputStream
 extends FilterOutputStream {

static String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

byte b1;
byte b2;
byte b3;

/**
 * Bytes of the current three-byte group received so far, 0 to 2.
 */
int index = 0;
int lineLength = 0;

public Base64FilterOutputStream(OutputStream out) {

 super(out);


}

public void write(byte [] bytes)
 throws IOException {

  write(bytes, 0, bytes.length);
}

public void write(byte[] bytes, int off, int len)
 throws IOException {

  for(int i=off; i<(off+len); i++)
     {
      write(bytes[i]);
     }

}

/**
 * Each byte emits the characters its bits complete: one for the first and second byte of a group,
 * two for the third. For "Man" (0x4D, 0x61, 0x6E): 0x4D>>2 = 19 gives T, (0x4D&3)<<4 | 0x61>>4 =
 * 22 gives W, (0x61&0xF)<<2 | 0x6E>>6 = 5 gives F, 0x6E&0x3F = 46 gives u.
 */
public void write(int b)
 throws IOException {

    int outChr = 0;

    switch(index)
      {

       case 0:

         b1 = (byte) b;
         int alphaIndex = (b1 & 0xFC) >> 2;

	 outChr = alphabet.charAt(alphaIndex);

         index = 1;

       break;

       case 1:

         b2 = (byte) b;
         alphaIndex = (b1 & 3) << 4;
         alphaIndex |= (b2 & 0xF0) >> 4; 

	 outChr = alphabet.charAt(alphaIndex);

         index = 2;

       break;


       case 2:

        b3 = (byte) b;
        alphaIndex = (b2 & 0xF) << 2;
        alphaIndex |= (b3 & 0xC0) >> 6; 

	 outChr = alphabet.charAt(alphaIndex);


       doWrite(outChr);


       alphaIndex = (b3 & 0x3F);
	outChr = alphabet.charAt(alphaIndex);

         index = 0;

       break;

     }


   doWrite(outChr);


}

/**
 * One leftover byte gives its low two bits as a character plus "=="; two leftover bytes give the
 * low four bits of b2 as a character plus "=".
 */
public void close()
 throws IOException
 {

    switch(index)
      {

       case 1:
         // write the first byte and two pads
         int alpha1 = (b1 & 3) << 4; 
         int outChr = alphabet.charAt(alpha1);
         doWrite(outChr);
         doWrite((int) '=');
         doWrite((int) '=');
       break;

       case 2:
         // write the first two bytes and the pad
         int alphaIndex = (b2 & 0xF) << 2; 
	 outChr = alphabet.charAt(alphaIndex);

         doWrite(outChr);

         doWrite((int) '=');
       break;

      }

    // if no line termination, add one
    if (lineLength != 0)
      {
       super.write((int) '\r');
       super.write((int) '\n');
      }

    super.close();
 }

private void doWrite(int outChar)
 throws IOException 
 {

	super.write(outChar);

        // Because a full line gets its CRLF at once, close adds one only when lineLength is
        // nonzero, so no empty line is written.
        if (++lineLength >= 76)
          {
           super.write((int) '\r');
           super.write((int) '\n');
           lineLength = 0;
          }

 }
}
