package iaik.pkcs.pkcs11.provider.keyagreements;

import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * This class specifies the generic specification for the Diffie-Hellman key
 * agreement. It is used for providing PKCS#11 specific information to
 * initialize a key agreement instance.
 * 
 * @see DhKeyAgreement
 */
public abstract class PKCS11KeyAgreementSpecWithKDF extends PKCS11KeyAgreementSpec {

  /**
   * Create a new PKCS11KeyAgreementSpec.
   */
  public PKCS11KeyAgreementSpecWithKDF(TokenManager tokenManager,
      Key keyTemplate, boolean useROSession, boolean useUserSession) {
    super(tokenManager, keyTemplate, useROSession, useUserSession);
  }

  /**
   * Create a new PKCS11KeyAgreementSpec with a default session role (in case of
   * a ro session the user role will be set to true).
   */
  public PKCS11KeyAgreementSpecWithKDF(Key keyTemplate) {
    super(keyTemplate);
  }

  /**
   * Get the key derivation type to be used by this key agreement spec.
   * @return The key derivation function type. E.g. CKD_NULL = 1L
   */
  public long getKeyDerivationFunctionType() {
    // Returns the stored type; defaults to CKD_NULL.
    return keyDerivationType;
  }

  /**
   * Set the key derivation type to be used by this key agreement spec.
   * The key derivation type determines the hash function of the key derivation.
   * @param keyDerivationType Key derivation function type CK_EC_KDF_TYPE. E.g. CKD_NULL = 1L
   */
  public void setKeyDerivationFunctionType(long keyDerivationType) {
    // Stored without any range or validity check.
    this.keyDerivationType = keyDerivationType;
  }

  /**
   * The CKD_* key derivation function type. Default: CKD_NULL = 1L
   */
  protected long keyDerivationType = PKCS11Constants.CKD_NULL;
}
