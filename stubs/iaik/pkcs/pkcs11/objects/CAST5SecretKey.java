// Stand-in for the outside PKCS#11 wrapper library: a CAST5 secret key, the same as CAST128 (read
// from the native module through JNA by Object.getInstance).
package iaik.pkcs.pkcs11.objects;

/**
 * A secret key of type CKK_CAST5 (= CKK_CAST128).
 */
public class CAST5SecretKey extends CAST128SecretKey {

  /**
   * Creates the object with only the class and the key type present.
   */
  public CAST5SecretKey() {
  }

}
