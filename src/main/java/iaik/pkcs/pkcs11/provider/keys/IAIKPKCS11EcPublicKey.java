package iaik.pkcs.pkcs11.provider.keys;

import iaik.pkcs.pkcs11.objects.Attribute;
import iaik.pkcs.pkcs11.provider.TokenManager;

import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.KeySpec;

/**
 * An EC public key on a PKCS#11 token. The point and the curve are the token attributes of the key
 * object (CKA_EC_POINT, CKA_EC_PARAMS).
 */
public class IAIKPKCS11EcPublicKey extends IAIKPKCS11PublicKey implements ECPublicKey {

  /**
   * Creates an EC public key for the given key object.
   *
   * @param tokenManager the token manager of the token holding the key object.
   * @param keyObject the EC public key object.
   */
  protected IAIKPKCS11EcPublicKey(TokenManager tokenManager, iaik.pkcs.pkcs11.objects.Key keyObject) {
    super(tokenManager, keyObject);
  }

  /**
   * @return the public point W, or null if it is not known.
   */
  public ECPoint getW() {
    return decodeEcPoint(getAttributeBytes(Attribute.EC_POINT), getParams());
  }

  /**
   * @return the curve, or null if it is not known.
   */
  public ECParameterSpec getParams() {
    return getEcParameterSpec();
  }

  /**
   * @return the ECPublicKeySpec, or null if the point or the curve is not known.
   */
  protected KeySpec getKeySpec() {
    ECPoint w = getW();
    return (w != null) ? new ECPublicKeySpec(w, getParams()) : null;
  }
}
