package iaik.pkcs.pkcs11.provider.keys;

import iaik.pkcs.pkcs11.objects.Attribute;
import iaik.pkcs.pkcs11.provider.TokenManager;

import java.math.BigInteger;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.KeySpec;

/**
 * An EC private key on a PKCS#11 token. The private value and the curve are the token attributes
 * of the key object (CKA_VALUE, CKA_EC_PARAMS).
 */
public class IAIKPKCS11EcPrivateKey extends IAIKPKCS11PrivateKey implements ECPrivateKey {

  /**
   * Creates an EC private key for the given key object.
   *
   * @param tokenManager the token manager of the token holding the key object.
   * @param keyObject the EC private key object.
   */
  protected IAIKPKCS11EcPrivateKey(TokenManager tokenManager, iaik.pkcs.pkcs11.objects.Key keyObject) {
    super(tokenManager, keyObject);
  }

  /**
   * @return the private value S, or null if the token did not reveal it.
   */
  public BigInteger getS() {
    return getAttributeInteger(Attribute.VALUE);
  }

  /**
   * @return the curve, or null if it is not known.
   */
  public ECParameterSpec getParams() {
    return getEcParameterSpec();
  }

  /**
   * @return the ECPrivateKeySpec, or null if the private value or the curve is not known.
   */
  protected KeySpec getKeySpec() {
    BigInteger s = getS();
    ECParameterSpec params = getParams();
    return (s != null && params != null) ? new ECPrivateKeySpec(s, params) : null;
  }
}
