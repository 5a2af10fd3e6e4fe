// Stand-in for the outside PKCS#11 wrapper library: a Blowfish secret key
// (read from the native module through JNA by Object.getInstance).
package iaik.pkcs.pkcs11.objects;

/**
 * A secret key of type CKK_BLOWFISH.
 */
public class BlowfishSecretKey extends SecretKey {

  /** The CKA_VALUE_LEN attribute: the key length in bytes. */
  protected LongAttribute valueLen;

  /**
   * Creates the object with only the class and the key type present.
   */
  public BlowfishSecretKey() {
    putAttribute(new ByteArrayAttribute(Attribute.VALUE));
    valueLen = new LongAttribute(Attribute.VALUE_LEN);
    putAttribute(valueLen);
    getKeyType().setLongValue(KeyType.BLOWFISH);
  }

  /**
   * @return the CKA_VALUE_LEN attribute: the key length in bytes
   */
  public LongAttribute getValueLen() {
    return valueLen;
  }

}
