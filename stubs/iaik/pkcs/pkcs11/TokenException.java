// Stand-in for the outside PKCS#11 wrapper library: the base exception of token errors (the module
// is called through JNA elsewhere in this stand-in).
package iaik.pkcs.pkcs11;

/**
 * An error while working with a PKCS#11 token.
 */
public class TokenException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * @param message the description
   */
  public TokenException(String message) {
    super(message);
  }

  /**
   * @param message the description
   * @param cause the exception that caused this one
   */
  public TokenException(String message, Throwable cause) {
    super(message, cause);
  }

}
