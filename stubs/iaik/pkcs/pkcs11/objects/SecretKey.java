// Stand-in for the outside PKCS#11 wrapper library: a secret key
// (read from the native module through JNA by Object.getInstance).
package iaik.pkcs.pkcs11.objects;

/**
 * A secret key.
 */
public class SecretKey extends Key {

  /** The CKA_SENSITIVE attribute: true if the value cannot be revealed. */
  protected BooleanAttribute sensitive;

  /** The CKA_ENCRYPT attribute: true if the key can encrypt. */
  protected BooleanAttribute encrypt;

  /** The CKA_DECRYPT attribute: true if the key can decrypt. */
  protected BooleanAttribute decrypt;

  /** The CKA_WRAP attribute: true if the key can wrap other keys. */
  protected BooleanAttribute wrap;

  /** The CKA_UNWRAP attribute: true if the key can unwrap keys. */
  protected BooleanAttribute unwrap;

  /** The CKA_EXTRACTABLE attribute: true if the key can be wrapped. */
  protected BooleanAttribute extractable;

  /**
   * Creates the object with only the class present.
   */
  public SecretKey() {
    sensitive = new BooleanAttribute(Attribute.SENSITIVE);
    putAttribute(sensitive);
    encrypt = new BooleanAttribute(Attribute.ENCRYPT);
    putAttribute(encrypt);
    decrypt = new BooleanAttribute(Attribute.DECRYPT);
    putAttribute(decrypt);
    wrap = new BooleanAttribute(Attribute.WRAP);
    putAttribute(wrap);
    unwrap = new BooleanAttribute(Attribute.UNWRAP);
    putAttribute(unwrap);
    extractable = new BooleanAttribute(Attribute.EXTRACTABLE);
    putAttribute(extractable);
    getObjectClass().setLongValue(ObjectClass.SECRET_KEY);
  }

  /**
   * @return the CKA_SENSITIVE attribute: true if the value cannot be revealed
   */
  public BooleanAttribute getSensitive() {
    return sensitive;
  }

  /**
   * @return the CKA_ENCRYPT attribute: true if the key can encrypt
   */
  public BooleanAttribute getEncrypt() {
    return encrypt;
  }

  /**
   * @return the CKA_DECRYPT attribute: true if the key can decrypt
   */
  public BooleanAttribute getDecrypt() {
    return decrypt;
  }

  /**
   * @return the CKA_WRAP attribute: true if the key can wrap other keys
   */
  public BooleanAttribute getWrap() {
    return wrap;
  }

  /**
   * @return the CKA_UNWRAP attribute: true if the key can unwrap keys
   */
  public BooleanAttribute getUnwrap() {
    return unwrap;
  }

  /**
   * @return the CKA_EXTRACTABLE attribute: true if the key can be wrapped
   */
  public BooleanAttribute getExtractable() {
    return extractable;
  }

}
