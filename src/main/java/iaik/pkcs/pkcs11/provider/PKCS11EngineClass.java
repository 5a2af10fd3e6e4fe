package iaik.pkcs.pkcs11.provider;

/**
 * Implemented by every engine of this provider that does its work on a PKCS#11 token.
 */
public interface PKCS11EngineClass {

  /**
   * Tells whether the token of the given token manager offers everything this engine needs.
   *
   * @param tokenManager The token manager of the token to check.
   * @return true if the token supports this engine, false otherwise.
   */
  public boolean isSupportedBy(TokenManager tokenManager);

}
