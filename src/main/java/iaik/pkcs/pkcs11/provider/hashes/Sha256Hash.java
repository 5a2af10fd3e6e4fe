package iaik.pkcs.pkcs11.provider.hashes;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * SHA-256 on the token (CKM_SHA256).
 */
public class Sha256Hash extends PKCS11Hash {

  /**
   * Creates a SHA-256 engine.
   */
  public Sha256Hash() {
    super("SHA-256", 32, Mechanism.get(PKCS11Constants.CKM_SHA256));
  }

}
