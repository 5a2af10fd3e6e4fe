// Stand-in for the outside PKCS#11 wrapper library: a private key
// (read from the native module through JNA by Object.getInstance).
package iaik.pkcs.pkcs11.objects;

/**
 * A private key.
 */
public class PrivateKey extends Key {

  /** The CKA_SENSITIVE attribute: true if the private value cannot be revealed. */
  protected BooleanAttribute sensitive;

  /** The CKA_SIGN attribute: true if the key can sign. */
  protected BooleanAttribute sign;

  /**
   * Creates the object with only the class present.
   */
  public PrivateKey() {
    sensitive = new BooleanAttribute(Attribute.SENSITIVE);
    putAttribute(sensitive);
    sign = new BooleanAttribute(Attribute.SIGN);
    putAttribute(sign);
    getObjectClass().setLongValue(ObjectClass.PRIVATE_KEY);
  }

  /**
   * @return the CKA_SENSITIVE attribute: true if the private value cannot be revealed
   */
  public BooleanAttribute getSensitive() {
    return sensitive;
  }

  /**
   * @return the CKA_SIGN attribute: true if the key can sign
   */
  public BooleanAttribute getSign() {
    return sign;
  }

}
