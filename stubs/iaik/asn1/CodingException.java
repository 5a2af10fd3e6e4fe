// Stand-in for the outside ASN.1 library: a minimal replacement written for this project that hands the DER work to
// BouncyCastle's ASN.1 classes (org.bouncycastle.asn1).
package iaik.asn1;

/**
 * Thrown when data is not the expected DER encoding or ASN.1 structure.
 */
public class CodingException extends Exception {

  /**
   * Create a new CodingException.
   *
   * @param message the detail message.
   */
  public CodingException(String message) {
    super(message);
  }

  /**
   * Create a new CodingException with a cause.
   *
   * @param message the detail message.
   * @param cause the cause.
   */
  public CodingException(String message, Throwable cause) {
    super(message, cause);
  }
}
