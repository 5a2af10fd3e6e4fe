// Stand-in for the outside PKCS#11 wrapper library: a DH private key
// (read from the native module through JNA by Object.getInstance).
package iaik.pkcs.pkcs11.objects;

/**
 * A private key of type CKK_DH.
 */
public class DHPrivateKey extends PrivateKey {

  /** The CKA_VALUE_BITS attribute: the length of the private value in bits. */
  protected LongAttribute valueBits;

  /**
   * Creates the object with only the class and the key type present.
   */
  public DHPrivateKey() {
    putAttribute(new ByteArrayAttribute(Attribute.PRIME));
    putAttribute(new ByteArrayAttribute(Attribute.BASE));
    putAttribute(new ByteArrayAttribute(Attribute.VALUE));
    valueBits = new LongAttribute(Attribute.VALUE_BITS);
    putAttribute(valueBits);
    getKeyType().setLongValue(KeyType.DH);
  }

  /**
   * @return the CKA_VALUE_BITS attribute: the length of the private value in bits
   */
  public LongAttribute getValueBits() {
    return valueBits;
  }

}
