package oracle.ifs.protocols.email.tests;

import java.io.IOException;

/**
 * Write a base64 encoded binary byte sequence to standard output.
 */
public class MakeBin implements Runnable {
  /**
   * Create a new MakeBin object.
   */
  public MakeBin() {
    super();
  }

  public void run() {

  }

  static public void main(String args[]) { 
    Base64FilterOutputStream base64 = new Base64FilterOutputStream(System.out);
    try {
      // Values 0 to 511 are written; OutputStream.write keeps only the low eight bits, so each
      // byte value appears twice.
      for(int i=0; i<512; i++) {
        base64.write(i);
      }
      base64.close();
    } catch(IOException exception) {
      exception.printStackTrace();
    }
  }
}
