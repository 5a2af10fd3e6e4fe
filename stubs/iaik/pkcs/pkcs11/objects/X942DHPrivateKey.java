// Stand-in for the outside PKCS#11 wrapper library: an X9.42 DH private key
// (read from the native module through JNA by Object.getInstance).
package iaik.pkcs.pkcs11.objects;

/**
 * A private key of type CKK_X9_42_DH.
 */
public class X942DHPrivateKey extends PrivateKey {

  /**
   * Creates the object with only the class and the key type present.
   */
  public X942DHPrivateKey() {
    putAttribute(new ByteArrayAttribute(Attribute.PRIME));
    putAttribute(new ByteArrayAttribute(Attribute.BASE));
    putAttribute(new ByteArrayAttribute(Attribute.SUBPRIME));
    putAttribute(new ByteArrayAttribute(Attribute.VALUE));
    getKeyType().setLongValue(KeyType.X9_42_DH);
  }

}
