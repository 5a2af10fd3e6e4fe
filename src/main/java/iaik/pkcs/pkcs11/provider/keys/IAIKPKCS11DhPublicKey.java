package iaik.pkcs.pkcs11.provider.keys;

import iaik.pkcs.pkcs11.objects.Attribute;
import iaik.pkcs.pkcs11.provider.TokenManager;

import java.math.BigInteger;

import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;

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
}
