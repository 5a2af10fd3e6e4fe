package iaik.pkcs.pkcs11.provider.keys;

import iaik.pkcs.pkcs11.provider.TokenManager;

import java.security.PrivateKey;

/**
 * A private key on a PKCS#11 token. If the token reveals the private value (not sensitive and
 * extractable), DSA, DH and EC keys have a PKCS#8 encoding made by the delegate provider's key
 * factory; otherwise there is none.
 */
public class IAIKPKCS11PrivateKey extends IAIKPKCS11Key implements PrivateKey {

  /**
   * Creates a private key for the given key object.
   *
   * @param tokenManager the token manager of the token holding the key object.
   * @param keyObject the private key object.
   */
  protected IAIKPKCS11PrivateKey(TokenManager tokenManager, iaik.pkcs.pkcs11.objects.Key keyObject) {
    super(tokenManager, keyObject);
  }

  /**
   * Creates the provider key for the given private key object; DH and X9.42 DH keys give an
   * {@link IAIKPKCS11DhPrivateKey}, EC keys an {@link IAIKPKCS11EcPrivateKey}.
   *
   * @param tokenManager the token manager of the token holding the key object.
   * @param keyObject the private key object.
   * @return the key, or null if keyObject is null.
   */
  public static IAIKPKCS11PrivateKey create(TokenManager tokenManager, iaik.pkcs.pkcs11.objects.PrivateKey keyObject) {
    return (IAIKPKCS11PrivateKey) IAIKPKCS11Key.create(tokenManager, keyObject);
  }
}
