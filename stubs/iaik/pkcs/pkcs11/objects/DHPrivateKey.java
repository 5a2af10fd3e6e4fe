// Stand-in for the outside PKCS#11 wrapper library: a DH private key
// (read from the native module through JNA by Object.getInstance).
package iaik.pkcs.pkcs11.objects;

/**
 * A private key of type CKK_DH.
 */
public class DHPrivateKey extends PrivateKey {

  /** The CKA_PRIME attribute: the prime p. */
  protected ByteArrayAttribute prime;

  /** The CKA_BASE attribute: the base g. */
  protected ByteArrayAttribute base;

  /** The CKA_VALUE attribute: the private value. */
  protected ByteArrayAttribute value;

  /** The CKA_VALUE_BITS attribute: the length of the private value in bits. */
  protected LongAttribute valueBits;

  /**
   * Creates the object with only the class and the key type present.
   */
  public DHPrivateKey() {
    prime = new ByteArrayAttribute(Attribute.PRIME);
    putAttribute(prime);
    base = new ByteArrayAttribute(Attribute.BASE);
    putAttribute(base);
    value = new ByteArrayAttribute(Attribute.VALUE);
    putAttribute(value);
    valueBits = new LongAttribute(Attribute.VALUE_BITS);
    putAttribute(valueBits);
    getKeyType().setLongValue(KeyType.DH);
  }

  /**
   * @return the CKA_PRIME attribute: the prime p
   */
  public ByteArrayAttribute getPrime() {
    return prime;
  }

  /**
   * @return the CKA_BASE attribute: the base g
   */
  public ByteArrayAttribute getBase() {
    return base;
  }

  /**
   * @return the CKA_VALUE attribute: the private value
   */
  public ByteArrayAttribute getValue() {
    return value;
  }

  /**
   * @return the CKA_VALUE_BITS attribute: the length of the private value in bits
   */
  public LongAttribute getValueBits() {
    return valueBits;
  }

}
