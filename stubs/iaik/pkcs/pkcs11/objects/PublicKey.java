// Stand-in for the outside PKCS#11 wrapper library: a public key
// (read from the native module through JNA by Object.getInstance).
package iaik.pkcs.pkcs11.objects;

/**
 * A public key.
 */
public class PublicKey extends Key {

  /** The CKA_VERIFY attribute: true if the key can verify. */
  protected BooleanAttribute verify;

  /**
   * Creates the object with only the class present.
   */
  public PublicKey() {
    verify = new BooleanAttribute(Attribute.VERIFY);
    putAttribute(verify);
    getObjectClass().setLongValue(ObjectClass.PUBLIC_KEY);
  }

  /**
   * @return the CKA_VERIFY attribute: true if the key can verify
   */
  public BooleanAttribute getVerify() {
    return verify;
  }

}
