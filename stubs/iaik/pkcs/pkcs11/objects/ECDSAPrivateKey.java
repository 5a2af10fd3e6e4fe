// Stand-in for the outside PKCS#11 wrapper library: an EC private key
// (read from the native module through JNA by Object.getInstance).
package iaik.pkcs.pkcs11.objects;

/**
 * A private key of type CKK_EC.
 */
public class ECDSAPrivateKey extends PrivateKey {

  /** The CKA_EC_PARAMS attribute: the DER EC domain parameters. */
  protected ByteArrayAttribute ecdsaParams;

  /** The CKA_VALUE attribute: the private value. */
  protected ByteArrayAttribute value;

  /**
   * Creates the object with only the class and the key type present.
   */
  public ECDSAPrivateKey() {
    ecdsaParams = new ByteArrayAttribute(Attribute.EC_PARAMS);
    putAttribute(ecdsaParams);
    value = new ByteArrayAttribute(Attribute.VALUE);
    putAttribute(value);
    getKeyType().setLongValue(KeyType.EC);
  }

  /**
   * @return the CKA_EC_PARAMS attribute: the DER EC domain parameters
   */
  public ByteArrayAttribute getEcdsaParams() {
    return ecdsaParams;
  }

  /**
   * @return the CKA_VALUE attribute: the private value
   */
  public ByteArrayAttribute getValue() {
    return value;
  }

}
