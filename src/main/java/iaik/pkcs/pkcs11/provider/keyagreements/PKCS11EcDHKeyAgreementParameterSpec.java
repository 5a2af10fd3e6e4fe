package iaik.pkcs.pkcs11.provider.keyagreements;

import iaik.pkcs.pkcs11.objects.Key;

/**
 * The spec for the EC Diffie-Hellman key agreement on a PKCS#11 token: besides the settings of
 * {@link PKCS11KeyAgreementSpecWithKDF} (key template, session, KDF type), the shared data for
 * the KDF and whether to use the cofactor variant (ECDH1_COFACTOR_DERIVE).
 */
public class PKCS11EcDHKeyAgreementParameterSpec extends PKCS11KeyAgreementSpecWithKDF {

  /**
   * The shared data for the key derivation function, or null.
   */
  protected byte[] sharedData;

  /**
   * Whether to use cofactor Diffie-Hellman.
   */
  protected boolean useCofactor;

  /**
   * Creates a spec with the given key template, KDF CKD_NULL, no shared data, no cofactor and the
   * default session settings.
   *
   * @param keyTemplate the template for the derived key, or null.
   */
  public PKCS11EcDHKeyAgreementParameterSpec(Key keyTemplate) {
    super(keyTemplate);
  }

  /**
   * Creates a spec with the settings of the given key agreement spec (and its KDF type, shared
   * data and cofactor flag, as far as it has them).
   *
   * @param spec the spec to take the settings from.
   */
  public PKCS11EcDHKeyAgreementParameterSpec(PKCS11KeyAgreementSpec spec) {
    super(spec.getKeyTemplate());
    copySettings(spec);
    if (spec instanceof PKCS11KeyAgreementSpecWithKDF) {
      this.keyDerivationType = ((PKCS11KeyAgreementSpecWithKDF) spec).getKeyDerivationFunctionType();
    }
    if (spec instanceof PKCS11EcDHKeyAgreementParameterSpec) {
      this.sharedData = ((PKCS11EcDHKeyAgreementParameterSpec) spec).sharedData;
      this.useCofactor = ((PKCS11EcDHKeyAgreementParameterSpec) spec).useCofactor;
    }
  }

  /**
   * Creates a spec with the settings of the given key agreement spec and the given cofactor flag.
   *
   * @param spec the spec to take the settings from.
   * @param useCofactor true for cofactor Diffie-Hellman.
   */
  public PKCS11EcDHKeyAgreementParameterSpec(PKCS11KeyAgreementSpec spec, boolean useCofactor) {
    this(spec);
    this.useCofactor = useCofactor;
  }

  /**
   * @return the shared data for the key derivation function, or null.
   */
  public byte[] getSharedData() {
    return sharedData;
  }

  /**
   * Sets the shared data for the key derivation function.
   *
   * @param sharedData the shared data, or null.
   */
  public void setSharedData(byte[] sharedData) {
    this.sharedData = sharedData;
  }

  /**
   * @return true if cofactor Diffie-Hellman is used.
   */
  public boolean useCofactorAgreement() {
    return useCofactor;
  }

  /**
   * Switches cofactor Diffie-Hellman on or off.
   *
   * @param useCofactor true for cofactor Diffie-Hellman.
   */
  public void setUseCofactorAgreement(boolean useCofactor) {
    this.useCofactor = useCofactor;
  }
}
