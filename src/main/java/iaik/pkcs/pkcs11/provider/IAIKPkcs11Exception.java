package iaik.pkcs.pkcs11.provider;

/**
 * The unchecked exception of this provider, thrown where a token error or a missing provider
 * setting cannot be reported through a checked exception of the JCA method.
 */
public class IAIKPkcs11Exception extends RuntimeException {

  /**
   * Creates a new exception with the given message.
   *
   * @param message The message of the exception.
   */
  public IAIKPkcs11Exception(String message) {
    super(message);
  }

}
