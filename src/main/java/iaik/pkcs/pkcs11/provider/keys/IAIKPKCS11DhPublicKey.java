package iaik.pkcs.pkcs11.provider.keys;

import iaik.pkcs.pkcs11.objects.Attribute;
import iaik.pkcs.pkcs11.objects.Key.KeyType;
import iaik.pkcs.pkcs11.provider.TokenManager;

import java.math.BigInteger;
import java.security.spec.KeySpec;

import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;

/**
 * A DH or X9.42 DH public key on a PKCS#11 token. The public value and the domain parameters are
 * the token attributes of the key object.
 */
public class IAIKPKCS11DhPublicKey extends IAIKPKCS11PublicKey implements DHPublicKey {

  /**
   * Creates a DH public key for the given key object.
   *
   * @param tokenManager the token manager of the token holding the key object.
   * @param keyObject the DH or X9.42 DH public key object.
   */
  protected IAIKPKCS11DhPublicKey(TokenManager tokenManager, iaik.pkcs.pkcs11.objects.Key keyObject) {
    super(tokenManager, keyObject);
  }

  /**
   * @return the public value y (CKA_VALUE), or null if the token did not reveal it.
   */
  public BigInteger getY() {
    return getAttributeInteger(Attribute.VALUE);
  }

  /**
   * @return the prime and the base (CKA_PRIME, CKA_BASE), or null if not known.
   */
  public DHParameterSpec getParams() {
    BigInteger p = getAttributeInteger(Attribute.PRIME);
    BigInteger g = getAttributeInteger(Attribute.BASE);
    if (p == null || g == null) {
      return null;
    }
    return new DHParameterSpec(p, g);
  }

  /**
   * @return the DHPublicKeySpec of a DH key (not X9.42 DH), or null if not known.
   */
  protected KeySpec getKeySpec() {
    BigInteger y = getY();
    DHParameterSpec params = getParams();
    return (KeyType.DH.equals(getKeyType()) && y != null && params != null)
        ? new DHPublicKeySpec(y, params.getP(), params.getG()) : null;
  }
}
