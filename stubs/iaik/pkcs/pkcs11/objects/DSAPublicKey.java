// Stand-in for the outside PKCS#11 wrapper library: a DSA public key
// (read from the native module through JNA by Object.getInstance).
package iaik.pkcs.pkcs11.objects;

/**
 * A public key of type CKK_DSA.
 */
public class DSAPublicKey extends PublicKey {

  /** The CKA_PRIME attribute: the prime p. */
  protected ByteArrayAttribute prime;

  /** The CKA_SUBPRIME attribute: the subprime q. */
  protected ByteArrayAttribute subprime;

  /** The CKA_BASE attribute: the base g. */
  protected ByteArrayAttribute base;

  /**
   * Creates the object with only the class and the key type present.
   */
  public DSAPublicKey() {
    prime = new ByteArrayAttribute(Attribute.PRIME);
    putAttribute(prime);
    subprime = new ByteArrayAttribute(Attribute.SUBPRIME);
    putAttribute(subprime);
    base = new ByteArrayAttribute(Attribute.BASE);
    putAttribute(base);
    putAttribute(new ByteArrayAttribute(Attribute.VALUE));
    getKeyType().setLongValue(KeyType.DSA);
  }

  /**
   * @return the CKA_PRIME attribute: the prime p
   */
  public ByteArrayAttribute getPrime() {
    return prime;
  }

  /**
   * @return the CKA_SUBPRIME attribute: the subprime q
   */
  public ByteArrayAttribute getSubprime() {
    return subprime;
  }

  /**
   * @return the CKA_BASE attribute: the base g
   */
  public ByteArrayAttribute getBase() {
    return base;
  }

}
