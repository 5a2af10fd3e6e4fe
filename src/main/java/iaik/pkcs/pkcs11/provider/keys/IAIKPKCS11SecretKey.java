package iaik.pkcs.pkcs11.provider.keys;

import iaik.pkcs.pkcs11.objects.Attribute;
import iaik.pkcs.pkcs11.provider.TokenManager;

import javax.crypto.SecretKey;

/**
 * A secret key on a PKCS#11 token. Its encoding is the raw key value if the token lets it be read
 * (not sensitive and extractable), else there is none.
 */
public class IAIKPKCS11SecretKey extends IAIKPKCS11Key implements SecretKey {

  /**
   * Creates a secret key for the given key object.
   *
   * @param tokenManager the token manager of the token holding the key object.
   * @param keyObject the secret key object.
   */
  protected IAIKPKCS11SecretKey(TokenManager tokenManager, iaik.pkcs.pkcs11.objects.Key keyObject) {
    super(tokenManager, keyObject);
  }

  /**
   * Creates the provider key for the given secret key object.
   *
   * @param tokenManager the token manager of the token holding the key object.
   * @param keyObject the secret key object.
   * @return the key, or null if keyObject is null.
   */
  public static IAIKPKCS11SecretKey create(TokenManager tokenManager, iaik.pkcs.pkcs11.objects.SecretKey keyObject) {
    if (keyObject == null) {
      return null;
    }
    return new IAIKPKCS11SecretKey(tokenManager, keyObject);
  }

  /**
   * @return "RAW" if the key value is readable, else null.
   */
  public String getFormat() {
    return (getAttributeBytes(Attribute.VALUE) != null) ? "RAW" : null;
  }

  /**
   * @return a copy of the key value, or null if the token does not reveal it.
   */
  public byte[] getEncoded() {
    byte[] value = getAttributeBytes(Attribute.VALUE);
    return (value != null) ? (byte[]) value.clone() : null;
  }
}
