// Stand-in for the outside PKCS#11 wrapper library: a DSA private key
// (read from the native module through JNA by Object.getInstance).
package iaik.pkcs.pkcs11.objects;

/**
 * A private key of type CKK_DSA.
 */
public class DSAPrivateKey extends PrivateKey {

  /**
   * Creates the object with only the class and the key type present.
   */
  public DSAPrivateKey() {
    putAttribute(new ByteArrayAttribute(Attribute.PRIME));
    putAttribute(new ByteArrayAttribute(Attribute.SUBPRIME));
    putAttribute(new ByteArrayAttribute(Attribute.BASE));
    putAttribute(new ByteArrayAttribute(Attribute.VALUE));
    getKeyType().setLongValue(KeyType.DSA);
  }

}
