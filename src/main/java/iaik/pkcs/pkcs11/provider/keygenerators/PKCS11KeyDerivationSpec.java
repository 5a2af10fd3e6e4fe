package iaik.pkcs.pkcs11.provider.keygenerators;

import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;

/**
 * The spec for a PKCS#11 key derivation: the base key to derive from and the template of the
 * derived key. Given as a provider key, the base key also decides the token manager.
 */
public class PKCS11KeyDerivationSpec extends PKCS11KeyGenerationSpec {

  /**
   * The base key object.
   */
  protected SecretKey baseKey;

  /**
   * The provider key of the base key, if given; kept so that its session lives as long as this
   * spec.
   */
  protected IAIKPKCS11SecretKey baseProviderKey;

  /**
   * Creates a derivation spec.
   *
   * @param baseKey the key to derive from.
   * @param keyTemplate the template for the derived key.
   */
  public PKCS11KeyDerivationSpec(IAIKPKCS11SecretKey baseKey, SecretKey keyTemplate) {
    super(keyTemplate);
    if (baseKey == null) {
      throw new NullPointerException("Argument \"baseKey\" must not be null.");
    }
    this.baseProviderKey = baseKey;
    this.baseKey = (SecretKey) baseKey.getKeyObject();
    this.tokenManager = baseKey.getTokenManager();
  }

  /**
   * @return the key object to derive from.
   */
  public SecretKey getBaseKey() {
    return baseKey;
  }
}
