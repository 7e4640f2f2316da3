/* Stand-in for the old JDK's sun.io.MalformedInputException (a reader's bad input). */
package sun.io;

public class MalformedInputException extends java.io.CharConversionException
{
}
