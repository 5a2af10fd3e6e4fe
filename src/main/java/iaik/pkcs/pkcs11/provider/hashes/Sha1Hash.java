package iaik.pkcs.pkcs11.provider.hashes;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * SHA-1 on the token (CKM_SHA_1).
 */
public class Sha1Hash extends PKCS11Hash {

  /**
   * Creates a SHA-1 engine.
   */
  public Sha1Hash() {
    super("SHA-1", 20, Mechanism.get(PKCS11Constants.CKM_SHA_1));
  }

}
