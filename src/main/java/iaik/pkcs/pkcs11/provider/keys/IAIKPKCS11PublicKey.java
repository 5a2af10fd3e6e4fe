package iaik.pkcs.pkcs11.provider.keys;

import iaik.pkcs.pkcs11.provider.TokenManager;

import java.security.PublicKey;

/**
 * A public key on a PKCS#11 token. DSA, DH and EC keys have an X.509 encoding made from their
 * token attributes by the delegate provider's key factory; other keys have none.
 */
public class IAIKPKCS11PublicKey extends IAIKPKCS11Key implements PublicKey {

  /**
   * Creates a public key for the given key object.
   *
   * @param tokenManager the token manager of the token holding the key object.
   * @param keyObject the public key object.
   */
  protected IAIKPKCS11PublicKey(TokenManager tokenManager, iaik.pkcs.pkcs11.objects.Key keyObject) {
    super(tokenManager, keyObject);
  }

  /**
   * Creates the provider key for the given public key object; DH and X9.42 DH keys give an
   * {@link IAIKPKCS11DhPublicKey}, EC keys an {@link IAIKPKCS11EcPublicKey}.
   *
   * @param tokenManager the token manager of the token holding the key object.
   * @param keyObject the public key object.
   * @return the key, or null if keyObject is null.
   */
  public static IAIKPKCS11PublicKey create(TokenManager tokenManager, iaik.pkcs.pkcs11.objects.PublicKey keyObject) {
    return (IAIKPKCS11PublicKey) IAIKPKCS11Key.create(tokenManager, keyObject);
  }
}
