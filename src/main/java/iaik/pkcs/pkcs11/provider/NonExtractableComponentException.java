package iaik.pkcs.pkcs11.provider;

/**
 * Thrown when a key component is needed outside the token, but the token keeps it sensitive or
 * not extractable.
 */
public class NonExtractableComponentException extends IAIKPkcs11Exception {

  /**
   * Creates a new exception with the given message.
   *
   * @param message The message of the exception.
   */
  public NonExtractableComponentException(String message) {
    super(message);
  }

}
