package iaik.pkcs.pkcs11.provider.keys;

import iaik.pkcs.pkcs11.objects.Attribute;
import iaik.pkcs.pkcs11.objects.Key.KeyType;
import iaik.pkcs.pkcs11.provider.TokenManager;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.KeySpec;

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
    if (keyObject == null) {
      return null;
    }
    Long keyType = (keyObject.getKeyType() != null) ? keyObject.getKeyType().getLongValue() : null;
    if (KeyType.DH.equals(keyType) || KeyType.X9_42_DH.equals(keyType)) {
      return new IAIKPKCS11DhPrivateKey(tokenManager, keyObject);
    }
    if (KeyType.EC.equals(keyType)) {
      return new IAIKPKCS11EcPrivateKey(tokenManager, keyObject);
    }
    return new IAIKPKCS11PrivateKey(tokenManager, keyObject);
  }

  /**
   * @return "PKCS#8" if the key has an encoding, else null.
   */
  public String getFormat() {
    return (getEncoded() != null) ? "PKCS#8" : null;
  }

  /**
   * @return the PKCS#8 encoding of a DSA, DH or EC key whose private value is readable, else
   *         null.
   */
  public byte[] getEncoded() {
    return encode(getAlgorithm(), getKeySpec(), false);
  }

  /**
   * Gets the JCA key spec of this key from its token attributes; the DH and EC classes override it.
   *
   * @return the DSAPrivateKeySpec of a DSA key, or null if the token did not reveal its values or
   *         the key is of another type.
   */
  protected KeySpec getKeySpec() {
    BigInteger x = getAttributeInteger(Attribute.VALUE);
    BigInteger p = getAttributeInteger(Attribute.PRIME);
    BigInteger q = getAttributeInteger(Attribute.SUBPRIME);
    BigInteger g = getAttributeInteger(Attribute.BASE);
    return (KeyType.DSA.equals(getKeyType()) && x != null && p != null && q != null && g != null)
        ? new DSAPrivateKeySpec(x, p, q, g) : null;
  }
}
