package iaik.pkcs.pkcs11.provider.keys;

import iaik.pkcs.pkcs11.objects.Attribute;
import iaik.pkcs.pkcs11.objects.Key.KeyType;
import iaik.pkcs.pkcs11.provider.TokenManager;

import java.math.BigInteger;
import java.security.PublicKey;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.KeySpec;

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
    if (keyObject == null) {
      return null;
    }
    Long keyType = (keyObject.getKeyType() != null) ? keyObject.getKeyType().getLongValue() : null;
    if (KeyType.DH.equals(keyType) || KeyType.X9_42_DH.equals(keyType)) {
      return new IAIKPKCS11DhPublicKey(tokenManager, keyObject);
    }
    if (KeyType.EC.equals(keyType)) {
      return new IAIKPKCS11EcPublicKey(tokenManager, keyObject);
    }
    return new IAIKPKCS11PublicKey(tokenManager, keyObject);
  }

  /**
   * @return "X.509" if the key has an encoding, else null.
   */
  public String getFormat() {
    return (getEncoded() != null) ? "X.509" : null;
  }

  /**
   * @return the X.509 encoding of a DSA, DH or EC key, else null.
   */
  public byte[] getEncoded() {
    return encode(getAlgorithm(), getKeySpec(), true);
  }

  /**
   * Gets the JCA key spec of this key from its token attributes; the DH and EC classes override it.
   *
   * @return the DSAPublicKeySpec of a DSA key, or null if the token did not reveal its values or
   *         the key is of another type.
   */
  protected KeySpec getKeySpec() {
    BigInteger y = getAttributeInteger(Attribute.VALUE);
    BigInteger p = getAttributeInteger(Attribute.PRIME);
    BigInteger q = getAttributeInteger(Attribute.SUBPRIME);
    BigInteger g = getAttributeInteger(Attribute.BASE);
    return (KeyType.DSA.equals(getKeyType()) && y != null && p != null && q != null && g != null)
        ? new DSAPublicKeySpec(y, p, q, g) : null;
  }
}
