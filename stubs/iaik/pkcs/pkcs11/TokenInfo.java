// Stand-in for the outside PKCS#11 wrapper library: CK_TOKEN_INFO (read from the native module
// through JNA by Token).
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * The flags of a token.
 */
public class TokenInfo {

  /** The CKF_ flags of the token. */
  protected long flags;

  TokenInfo(long flags) {
    this.flags = flags;
  }

  /**
   * @return true if the token has a random number generator (CKF_RNG)
   */
  public boolean isRNG() {
    return (flags & PKCS11Constants.CKF_RNG) != 0;
  }

  /**
   * @return true if the token needs a login for some operations (CKF_LOGIN_REQUIRED)
   */
  public boolean isLoginRequired() {
    return (flags & PKCS11Constants.CKF_LOGIN_REQUIRED) != 0;
  }
}
