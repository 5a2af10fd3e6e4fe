package iaik.pkcs.pkcs11.provider.keyagreements;

import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.spec.PKCS11Spec;

import java.security.spec.AlgorithmParameterSpec;

/**
 * This class specifies the generic specification for the Diffie-Hellman key
 * agreement. It is used for providing PKCS#11 specific information to
 * initialize a key agreement instance.
 * <p>
 * The implementation does not check whether the tokenManager belongs to a pkcs#11
 * session provided with the base key.
 * 
 * @see DhKeyAgreement
 */
public class PKCS11KeyAgreementSpec extends PKCS11Spec implements AlgorithmParameterSpec {
  
  /**
   * Create a new PKCS11KeyAgreementSpec.
   */
  public PKCS11KeyAgreementSpec(TokenManager tokenManager, Key keyTemplate,
      boolean useROSession, boolean useUserSession) {
    // A null keyTemplate makes deriveKey build a template from the requested algorithm.
    super(tokenManager, !useROSession, useUserSession);
    this.keyTemplate = keyTemplate;
  }

  /**
   * Create a new PKCS11KeyAgreementSpec with a default session role (in case of
   * a ro session the user role will be set to true).
   */
  public PKCS11KeyAgreementSpec(Key keyTemplate) {
    super();
    // Token manager and session flags come from PKCS11Spec's defaults.
    this.keyTemplate = keyTemplate;
  }

  /**
   * Get the key template that describes the type, lifetime and capabilities of
   * the key to derive.
   * 
   * @return a key template with the CKA_CLASS, CKA_KEY_TYPE and other attribute
   *         values that should be set for the derived key.
   */
  public Key getKeyTemplate() {
    // Returned as stored. deriveKey uses it unchanged and overrides its own sensitivity and
    // algorithm choices.
    return keyTemplate;
  }

  /**
   * The key that describes the type, lifetime and capabilities of the key to
   * derive.
   */
  protected Key keyTemplate;
}
