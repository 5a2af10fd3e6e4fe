package iaik.pkcs.pkcs11.provider.signatures;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * NONEwithECDSAinP1363Format: the token signs the buffered data as it is (CKM_ECDSA); the
 * signature is the token's r||s.
 */
public class EcDsaRawP1363Signature extends PKCS11BufferingSignature {

  /**
   * Creates the signature engine.
   */
  public EcDsaRawP1363Signature() {
    super();
  }

  protected Mechanism getMechanism() {
    return Mechanism.get(PKCS11Constants.CKM_ECDSA);
  }

  protected String getAlgorithmName() {
    return "NONEwithECDSAinP1363Format";
  }

}
