// Stand-in for the outside PKCS#11 wrapper library: a generic secret key
// (read from the native module through JNA by Object.getInstance).
package iaik.pkcs.pkcs11.objects;

/**
 * A secret key of type CKK_GENERIC_SECRET.
 */
public class GenericSecretKey extends SecretKey {

  /** The CKA_VALUE_LEN attribute: the key length in bytes. */
  protected LongAttribute valueLen;

  /**
   * Creates the object with only the class and the key type present.
   */
  public GenericSecretKey() {
    putAttribute(new ByteArrayAttribute(Attribute.VALUE));
    valueLen = new LongAttribute(Attribute.VALUE_LEN);
    putAttribute(valueLen);
    getKeyType().setLongValue(KeyType.GENERIC_SECRET);
  }

  /**
   * @return the CKA_VALUE_LEN attribute: the key length in bytes
   */
  public LongAttribute getValueLen() {
    return valueLen;
  }

}
