// Stand-in for the outside PKCS#11 wrapper library: a DH public key
// (read from the native module through JNA by Object.getInstance).
package iaik.pkcs.pkcs11.objects;

/**
 * A public key of type CKK_DH.
 */
public class DHPublicKey extends PublicKey {

  /** The CKA_PRIME attribute: the prime p. */
  protected ByteArrayAttribute prime;

  /** The CKA_BASE attribute: the base g. */
  protected ByteArrayAttribute base;

  /** The CKA_VALUE attribute: the public value. */
  protected ByteArrayAttribute value;

  /**
   * Creates the object with only the class and the key type present.
   */
  public DHPublicKey() {
    prime = new ByteArrayAttribute(Attribute.PRIME);
    putAttribute(prime);
    base = new ByteArrayAttribute(Attribute.BASE);
    putAttribute(base);
    value = new ByteArrayAttribute(Attribute.VALUE);
    putAttribute(value);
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
   * @return the CKA_VALUE attribute: the public value
   */
  public ByteArrayAttribute getValue() {
    return value;
  }

}
