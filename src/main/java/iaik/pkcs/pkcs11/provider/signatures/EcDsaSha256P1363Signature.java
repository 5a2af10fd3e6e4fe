package iaik.pkcs.pkcs11.provider.signatures;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * SHA256withECDSAinP1363Format: the delegate's SHA-256 hashes, the token signs the hash
 * (CKM_ECDSA); the signature is the token's r||s.
 */
public class EcDsaSha256P1363Signature extends ExternalHashSignature {

  /**
   * Creates the signature engine.
   */
  public EcDsaSha256P1363Signature() {
    super();
  }

  protected String getDigestName() {
    return "SHA-256";
  }

  protected Mechanism getMechanism() {
    return Mechanism.get(PKCS11Constants.CKM_ECDSA);
  }

  protected String getAlgorithmName() {
    return "SHA256withECDSAinP1363Format";
  }

}
