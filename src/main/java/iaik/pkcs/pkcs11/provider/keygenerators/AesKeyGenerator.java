package iaik.pkcs.pkcs11.provider.keygenerators;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * Generates AES keys on the token (CKM_AES_KEY_GEN), from the global key handler's templates.
 */
public class AesKeyGenerator extends PKCS11KeyGenerator {

  /**
   * Creates the key generator.
   */
  public AesKeyGenerator() {
    super();
  }

  protected Mechanism getMechanism() {
    return Mechanism.get(PKCS11Constants.CKM_AES_KEY_GEN);
  }

  protected String getAlgorithmName() {
    return "AES";
  }

}
