// Stand-in for the outside PKCS#11 wrapper library: an X9.42 DH public key
// (read from the native module through JNA by Object.getInstance).
package iaik.pkcs.pkcs11.objects;

/**
 * A public key of type CKK_X9_42_DH: a DH public key (prime, base, value) with a subprime. The
 * X9.42 key agreement reads its prime and value as a {@link DHPublicKey}.
 */
public class X942DHPublicKey extends DHPublicKey {

  /** The CKA_SUBPRIME attribute: the subprime q. */
  protected ByteArrayAttribute subprime;

  /**
   * Creates the object with only the class and the key type present.
   */
  public X942DHPublicKey() {
    subprime = new ByteArrayAttribute(Attribute.SUBPRIME);
    putAttribute(subprime);
    getKeyType().setLongValue(KeyType.X9_42_DH);
  }

  /**
   * @return the CKA_SUBPRIME attribute: the subprime q
   */
  public ByteArrayAttribute getSubprime() {
    return subprime;
  }

}
