// Stand-in for the outside PKCS#11 wrapper library: a CAST3 secret key
// (read from the native module through JNA by Object.getInstance).
package iaik.pkcs.pkcs11.objects;

/**
 * A secret key of type CKK_CAST3.
 */
public class CAST3SecretKey extends SecretKey {

  /** The CKA_VALUE attribute: the key value. */
  protected ByteArrayAttribute value;

  /** The CKA_VALUE_LEN attribute: the key length in bytes. */
  protected LongAttribute valueLen;

  /**
   * Creates the object with only the class and the key type present.
   */
  public CAST3SecretKey() {
    value = new ByteArrayAttribute(Attribute.VALUE);
    putAttribute(value);
    valueLen = new LongAttribute(Attribute.VALUE_LEN);
    putAttribute(valueLen);
    getKeyType().setLongValue(KeyType.CAST3);
  }

  /**
   * @return the CKA_VALUE attribute: the key value
   */
  public ByteArrayAttribute getValue() {
    return value;
  }

  /**
   * @return the CKA_VALUE_LEN attribute: the key length in bytes
   */
  public LongAttribute getValueLen() {
    return valueLen;
  }

}
