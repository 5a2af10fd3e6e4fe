package iaik.pkcs.pkcs11.provider.keygenerators;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * Generates DES keys on the token (CKM_DES_KEY_GEN), from the global key handler's templates.
 */
public class DesKeyGenerator extends PKCS11KeyGenerator {

  /**
   * Creates the key generator.
   */
  public DesKeyGenerator() {
    super();
  }

  protected Mechanism getMechanism() {
    return Mechanism.get(PKCS11Constants.CKM_DES_KEY_GEN);
  }

  protected String getAlgorithmName() {
    return "DES";
  }

}
