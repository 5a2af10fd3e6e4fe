// Stand-in for the outside PKCS#11 wrapper library: a DES secret key
// (read from the native module through JNA by Object.getInstance).
package iaik.pkcs.pkcs11.objects;

/**
 * A secret key of type CKK_DES.
 */
public class DESSecretKey extends SecretKey {

  /** The CKA_VALUE attribute: the key value. */
  protected ByteArrayAttribute value;

  /**
   * Creates the object with only the class and the key type present.
   */
  public DESSecretKey() {
    value = new ByteArrayAttribute(Attribute.VALUE);
    putAttribute(value);
    getKeyType().setLongValue(KeyType.DES);
  }

  /**
   * @return the CKA_VALUE attribute: the key value
   */
  public ByteArrayAttribute getValue() {
    return value;
  }

}
