// Stand-in for the outside PKCS#11 wrapper library: an IDEA secret key
// (read from the native module through JNA by Object.getInstance).
package iaik.pkcs.pkcs11.objects;

/**
 * A secret key of type CKK_IDEA.
 */
public class IDEASecretKey extends SecretKey {

  /**
   * Creates the object with only the class and the key type present.
   */
  public IDEASecretKey() {
    putAttribute(new ByteArrayAttribute(Attribute.VALUE));
    getKeyType().setLongValue(KeyType.IDEA);
  }

}
