// Stand-in for the outside PKCS#11 wrapper library: an EC public key
// (read from the native module through JNA by Object.getInstance).
package iaik.pkcs.pkcs11.objects;

/**
 * A public key of type CKK_EC.
 */
public class ECDSAPublicKey extends PublicKey {

  /** The CKA_EC_PARAMS attribute: the DER EC domain parameters. */
  protected ByteArrayAttribute ecdsaParams;

  /** The CKA_EC_POINT attribute: the DER-encoded EC point. */
  protected ByteArrayAttribute ecPoint;

  /**
   * Creates the object with only the class and the key type present.
   */
  public ECDSAPublicKey() {
    ecdsaParams = new ByteArrayAttribute(Attribute.EC_PARAMS);
    putAttribute(ecdsaParams);
    ecPoint = new ByteArrayAttribute(Attribute.EC_POINT);
    putAttribute(ecPoint);
    getKeyType().setLongValue(KeyType.EC);
  }

  /**
   * @return the CKA_EC_PARAMS attribute: the DER EC domain parameters
   */
  public ByteArrayAttribute getEcdsaParams() {
    return ecdsaParams;
  }

  /**
   * @return the CKA_EC_POINT attribute: the DER-encoded EC point
   */
  public ByteArrayAttribute getEcPoint() {
    return ecPoint;
  }

}
