package iaik.pkcs.pkcs11.provider.keygenerators;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * Generates DESede keys on the token (CKM_DES3_KEY_GEN), from the global key handler's templates.
 */
public class DesEdeKeyGenerator extends PKCS11KeyGenerator {

  /**
   * Creates the key generator.
   */
  public DesEdeKeyGenerator() {
    super();
  }

  protected Mechanism getMechanism() {
    return Mechanism.get(PKCS11Constants.CKM_DES3_KEY_GEN);
  }

  protected String getAlgorithmName() {
    return "DESede";
  }

}
