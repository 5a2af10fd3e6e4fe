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

  /** The CKA_SIGN attribute: true if the key can sign (MAC). */
  protected BooleanAttribute sign;

  /** The CKA_VERIFY attribute: true if the key can verify (MAC). */
  protected BooleanAttribute verify;

  /** The CKA_WRAP attribute: true if the key can wrap other keys. */
  protected BooleanAttribute wrap;

  /** The CKA_UNWRAP attribute: true if the key can unwrap keys. */
  protected BooleanAttribute unwrap;

  /** The CKA_EXTRACTABLE attribute: true if the key can be wrapped. */
  protected BooleanAttribute extractable;

  /** The CKA_ALWAYS_SENSITIVE attribute: true if the key has always been sensitive. */
  protected BooleanAttribute alwaysSensitive;

  /** The CKA_NEVER_EXTRACTABLE attribute: true if the key has never been extractable. */
  protected BooleanAttribute neverExtractable;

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
    sign = new BooleanAttribute(Attribute.SIGN);
    putAttribute(sign);
    verify = new BooleanAttribute(Attribute.VERIFY);
    putAttribute(verify);
    wrap = new BooleanAttribute(Attribute.WRAP);
    putAttribute(wrap);
    unwrap = new BooleanAttribute(Attribute.UNWRAP);
    putAttribute(unwrap);
    extractable = new BooleanAttribute(Attribute.EXTRACTABLE);
    putAttribute(extractable);
    alwaysSensitive = new BooleanAttribute(Attribute.ALWAYS_SENSITIVE);
    putAttribute(alwaysSensitive);
    neverExtractable = new BooleanAttribute(Attribute.NEVER_EXTRACTABLE);
    putAttribute(neverExtractable);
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
   * @return the CKA_SIGN attribute: true if the key can sign (MAC)
   */
  public BooleanAttribute getSign() {
    return sign;
  }

  /**
   * @return the CKA_VERIFY attribute: true if the key can verify (MAC)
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

  /**
   * @return the CKA_ALWAYS_SENSITIVE attribute: true if the key has always been sensitive
   */
  public BooleanAttribute getAlwaysSensitive() {
    return alwaysSensitive;
  }

  /**
   * @return the CKA_NEVER_EXTRACTABLE attribute: true if the key has never been extractable
   */
  public BooleanAttribute getNeverExtractable() {
    return neverExtractable;
  }

}
