// Stand-in for the outside PKCS#11 wrapper library: a public key
// (read from the native module through JNA by Object.getInstance).
package iaik.pkcs.pkcs11.objects;

/**
 * A public key.
 */
public class PublicKey extends Key {

  /** The CKA_SUBJECT attribute: the DER subject name. */
  protected ByteArrayAttribute subject;

  /** The CKA_ENCRYPT attribute: true if the key can encrypt. */
  protected BooleanAttribute encrypt;

  /** The CKA_VERIFY attribute: true if the key can verify. */
  protected BooleanAttribute verify;

  /** The CKA_WRAP attribute: true if the key can wrap other keys. */
  protected BooleanAttribute wrap;

  /**
   * Creates the object with only the class present.
   */
  public PublicKey() {
    subject = new ByteArrayAttribute(Attribute.SUBJECT);
    putAttribute(subject);
    encrypt = new BooleanAttribute(Attribute.ENCRYPT);
    putAttribute(encrypt);
    verify = new BooleanAttribute(Attribute.VERIFY);
    putAttribute(verify);
    wrap = new BooleanAttribute(Attribute.WRAP);
    putAttribute(wrap);
    getObjectClass().setLongValue(ObjectClass.PUBLIC_KEY);
  }

  /**
   * @return the CKA_SUBJECT attribute: the DER subject name
   */
  public ByteArrayAttribute getSubject() {
    return subject;
  }

  /**
   * @return the CKA_ENCRYPT attribute: true if the key can encrypt
   */
  public BooleanAttribute getEncrypt() {
    return encrypt;
  }

  /**
   * @return the CKA_VERIFY attribute: true if the key can verify
   */
  public BooleanAttribute getVerify() {
    return verify;
  }

  /**
   * @return the CKA_WRAP attribute: true if the key can wrap other keys
   */
  public BooleanAttribute getWrap() {
    return wrap;
  }

}
