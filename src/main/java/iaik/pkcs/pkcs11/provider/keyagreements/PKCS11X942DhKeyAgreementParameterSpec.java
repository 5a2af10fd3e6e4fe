package iaik.pkcs.pkcs11.provider.keyagreements;

import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.provider.TokenManager;

/**
 * A parameter specification class for use with the {@link
 * X942DhKeyAgreement} class.
 *
 */
public class PKCS11X942DhKeyAgreementParameterSpec extends PKCS11KeyAgreementSpecWithKDF {

  /**
   * The "other information" to use in the key agreement process.
   */
  protected byte[] otherInfo;

  /**
   * Constructor with default values for the key derivation function, and "other
   * information".
   *
   * @param keyTemplate the key template for the derived key.
   */
  public PKCS11X942DhKeyAgreementParameterSpec(Key keyTemplate) {
    // The key derivation type keeps whatever value the superclass constructor gave it; only
    // otherInfo is fixed here.
    super(keyTemplate);
    // A null otherInfo is passed as it is to the X9.42 derive parameters that X942DhKeyAgreement
    // builds later.
    otherInfo = null;
  }

  /**
   * Default constructor.
   *
   * @param keyTemplate              the key template for the derived key.
   * @param keyDerivationFunctionType The key derivation function type to use.
   * @param otherInfo                The "other information" to use in the key agreement.
   */
  public PKCS11X942DhKeyAgreementParameterSpec(Key keyTemplate,
                                               long keyDerivationFunctionType, byte[] otherInfo) {
    super(keyTemplate);
    // This is assigned after super() so the given type replaces the value the superclass
    // constructor set.
    this.keyDerivationType = keyDerivationFunctionType;
    // The array is stored by reference, not copied, so later changes by the caller show up in the
    // derivation.
    this.otherInfo = otherInfo;
  }

  /**
   * X942DhKeyAgreementParameterSpec Constructor with default values for key
   * derivation function, and "other information".
   *
   * @param tokenManager   the pkcs#11 token to work on.
   * @param keyTemplate    the key template for the derived key.
   * @param useROSession   whether to use a read-only session.
   * @param useUserSession whether key agreement may require user role authorization.
   */
  public PKCS11X942DhKeyAgreementParameterSpec(TokenManager tokenManager,
                                               Key keyTemplate, boolean useROSession, boolean useUserSession) {
    super(tokenManager, keyTemplate, useROSession, useUserSession);
    otherInfo = null;
  }

  /**
   * Construct a PKCS11X942DhKeyAgreementParameterSpec for use with the P11 mechansim.
   *
   * @param tokenManager         the pkcs#11 token to work on.
   * @param keyTemplate          the key template for the derived key.
   * @param useROSession         whether to use a read-only session.
   * @param useUserSession       whether key agreement may require user role authorization.
   * @param keyDerivationFunctionType The key derivation function type to use.
   * @param otherInfo            The "other information" to use in the key agreement.
   */
  public PKCS11X942DhKeyAgreementParameterSpec(TokenManager tokenManager,
                                               Key keyTemplate, boolean useROSession, boolean useUserSession,
                                               long keyDerivationFunctionType, byte[] otherInfo) {
    super(tokenManager, keyTemplate, useROSession, useUserSession);
    this.keyDerivationType = keyDerivationFunctionType;
    this.otherInfo = otherInfo;
  }

  /**
   * Returns the stored array itself, or null if no other information was given.
   * X942DhKeyAgreement.getMechanism reads it when it builds the derive parameters.
   */
  public byte[] getOtherInfo() {
    return otherInfo;
  }

  /**
   * A new value takes effect only the next time getMechanism rebuilds the mechanism after a
   * completed phase.
   */
  public void setOtherInfo(byte[] otherInfo) {
    this.otherInfo = otherInfo;
  }
}
