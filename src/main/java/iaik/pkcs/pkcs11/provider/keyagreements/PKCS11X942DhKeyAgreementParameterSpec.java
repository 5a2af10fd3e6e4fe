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
   * @param baseKey The base key to use for key agreement (corresponds to alice's private key).
   */
  public PKCS11X942DhKeyAgreementParameterSpec(Key baseKey) {
    // The key derivation type keeps whatever value the superclass constructor gave it; only
    // otherInfo is fixed here.
    super(baseKey);
    // A null otherInfo is passed as it is to the X9.42 derive parameters that X942DhKeyAgreement
    // builds later.
    otherInfo = null;
  }

  /**
   * Default constructor.
   *
   * @param baseKey                  The base key to use for key agreement (corresponds to
   *                                 alice's private key).
   * @param keyDerivationFunctionType The key derivation function type to use.
   * @param otherInfo                The "other information" to use in the key agreement.
   */
  public PKCS11X942DhKeyAgreementParameterSpec(Key baseKey,
                                               long keyDerivationFunctionType, byte[] otherInfo) {
    super(baseKey);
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
   * @param sessionManager The manager for the session to use for the key agreement.
   * @param baseKey        The base key to use for key agreement (corresponds to alice's
   *                       private key).
   * @param padKeyValues   If set to true, the key values are padded to the length of the
   *                       prime before passing them to PKCS#11.
   * @param peerUseUserRole  If set to true, and the peer key is stored as a token object,
   *                       the object is accessed by using the user role.
   */
  public PKCS11X942DhKeyAgreementParameterSpec(TokenManager sessionManager,
                                               Key baseKey, boolean padKeyValues, boolean peerUseUserRole) {
    super(sessionManager, baseKey, padKeyValues, peerUseUserRole);
    otherInfo = null;
  }

  /**
   * Construct a PKCS11X942DhKeyAgreementParameterSpec for use with the P11 mechansim.
   *
   * @param sessionManager       The manager for the session to use for the key agreement.
   * @param baseKey              The base key to use for key agreement (corresponds to
   *                             alice's private key).
   * @param padKeyValues         If set to true, the key values are padded to the length of the
   *                             prime before passing them to PKCS#11.
   * @param peerUseUserRole        If set to true, and the peer key is stored as a token object,
   *                             the object is accessed by using the user role.
   * @param keyDerivationFunctionType The key derivation function type to use.
   * @param otherInfo            The "other information" to use in the key agreement.
   */
  public PKCS11X942DhKeyAgreementParameterSpec(TokenManager sessionManager,
                                               Key baseKey, boolean padKeyValues, boolean peerUseUserRole,
                                               long keyDerivationFunctionType, byte[] otherInfo) {
    super(sessionManager, baseKey, padKeyValues, peerUseUserRole);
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
