package iaik.pkcs.pkcs11.provider.keys;

import iaik.pkcs.pkcs11.objects.Attribute;
import iaik.pkcs.pkcs11.objects.Key.KeyType;
import iaik.pkcs.pkcs11.objects.LongAttribute;
import iaik.pkcs.pkcs11.provider.NonExtractableComponentException;
import iaik.pkcs.pkcs11.provider.TokenManager;

import java.math.BigInteger;
import java.security.spec.KeySpec;

import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPrivateKeySpec;

/**
 * A DH or X9.42 DH private key on a PKCS#11 token. The domain parameters are the token attributes
 * of the key object; the private value only if the token reveals it.
 */
public class IAIKPKCS11DhPrivateKey extends IAIKPKCS11PrivateKey implements DHPrivateKey {

  /**
   * Creates a DH private key for the given key object.
   *
   * @param tokenManager the token manager of the token holding the key object.
   * @param keyObject the DH or X9.42 DH private key object.
   */
  protected IAIKPKCS11DhPrivateKey(TokenManager tokenManager, iaik.pkcs.pkcs11.objects.Key keyObject) {
    super(tokenManager, keyObject);
  }

  /**
   * @return the private value x (CKA_VALUE).
   * @exception NonExtractableComponentException if the token does not reveal it.
   */
  public BigInteger getX() {
    BigInteger x = getAttributeInteger(Attribute.VALUE);
    if (x == null) {
      throw new NonExtractableComponentException("The private value of this key is not extractable.");
    }
    return x;
  }

  /**
   * @return the prime, the base and the private value length in bits (CKA_PRIME, CKA_BASE,
   *         CKA_VALUE_BITS if known), or null if the prime or the base is not known.
   */
  public DHParameterSpec getParams() {
    BigInteger p = getAttributeInteger(Attribute.PRIME);
    BigInteger g = getAttributeInteger(Attribute.BASE);
    if (p == null || g == null) {
      return null;
    }
    java.lang.Object valueBits = keyObject.getAttributeTable().get(Attribute.VALUE_BITS);
    if (valueBits instanceof LongAttribute && ((LongAttribute) valueBits).isPresent()
        && ((LongAttribute) valueBits).getLongValue() != null) {
      return new DHParameterSpec(p, g, ((LongAttribute) valueBits).getLongValue().intValue());
    }
    return new DHParameterSpec(p, g);
  }

  /**
   * @return the DHPrivateKeySpec of a DH key (not X9.42 DH), or null if not known.
   */
  protected KeySpec getKeySpec() {
    BigInteger x = getAttributeInteger(Attribute.VALUE);
    DHParameterSpec params = getParams();
    return (KeyType.DH.equals(getKeyType()) && x != null && params != null)
        ? new DHPrivateKeySpec(x, params.getP(), params.getG()) : null;
  }
}
