package iaik.pkcs.pkcs11.provider.signatures;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * SHA1withDSAinP1363Format: the token hashes and signs (CKM_DSA_SHA1); the signature is the
 * token's r||s.
 */
public class DsaSha1P1363Signature extends PKCS11Signature {

  /**
   * Creates the signature engine.
   */
  public DsaSha1P1363Signature() {
    super();
  }

  protected Mechanism getMechanism() {
    return Mechanism.get(PKCS11Constants.CKM_DSA_SHA1);
  }

  protected String getAlgorithmName() {
    return "SHA1withDSAinP1363Format";
  }

}
