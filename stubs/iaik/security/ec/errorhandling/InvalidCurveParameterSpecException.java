// Stand-in for the outside EC library: a minimal replacement written for this project that hands the curve work to
// the JDK and BouncyCastle (org.bouncycastle.asn1.x9, org.bouncycastle.jcajce).
package iaik.security.ec.errorhandling;

/**
 * Thrown when EC domain parameters are not ones the library can handle (here: not a named curve).
 */
public class InvalidCurveParameterSpecException extends Exception {

  /**
   * Create a new InvalidCurveParameterSpecException.
   *
   * @param message the detail message.
   */
  public InvalidCurveParameterSpecException(String message) {
    super(message);
  }
}
