// Stand-in for the outside PKCS#11 wrapper library: an object attribute (CK_ATTRIBUTE; read from
// and written to the native module through JNA).
package iaik.pkcs.pkcs11.objects;

import com.sun.jna.Pointer;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * An attribute of a PKCS#11 object: its type, its value, and whether it is present (has a value
 * for a template or on the token) and sensitive (the token refused to reveal it).
 */
public abstract class Attribute {

  /** CKA_CLASS: object class. */
  public static final Long CLASS = Long.valueOf(PKCS11Constants.CKA_CLASS);

  /** CKA_TOKEN: token object. */
  public static final Long TOKEN = Long.valueOf(PKCS11Constants.CKA_TOKEN);

  /** CKA_PRIVATE: private object. */
  public static final Long PRIVATE = Long.valueOf(PKCS11Constants.CKA_PRIVATE);

  /** CKA_LABEL: label. */
  public static final Long LABEL = Long.valueOf(PKCS11Constants.CKA_LABEL);

  /** CKA_CERTIFICATE_TYPE: certificate type. */
  public static final Long CERTIFICATE_TYPE = Long.valueOf(PKCS11Constants.CKA_CERTIFICATE_TYPE);

  /** CKA_ISSUER: issuer (DER). */
  public static final Long ISSUER = Long.valueOf(PKCS11Constants.CKA_ISSUER);

  /** CKA_SERIAL_NUMBER: serial number (DER). */
  public static final Long SERIAL_NUMBER = Long.valueOf(PKCS11Constants.CKA_SERIAL_NUMBER);

  /** CKA_KEY_TYPE: key type. */
  public static final Long KEY_TYPE = Long.valueOf(PKCS11Constants.CKA_KEY_TYPE);

  /** CKA_SUBJECT: subject (DER). */
  public static final Long SUBJECT = Long.valueOf(PKCS11Constants.CKA_SUBJECT);

  /** CKA_ID: key identifier. */
  public static final Long ID = Long.valueOf(PKCS11Constants.CKA_ID);

  /** CKA_DERIVE: usable for derivation. */
  public static final Long DERIVE = Long.valueOf(PKCS11Constants.CKA_DERIVE);

  /** CKA_SENSITIVE: sensitive. */
  public static final Long SENSITIVE = Long.valueOf(PKCS11Constants.CKA_SENSITIVE);

  /** CKA_ENCRYPT: usable for encryption. */
  public static final Long ENCRYPT = Long.valueOf(PKCS11Constants.CKA_ENCRYPT);

  /** CKA_DECRYPT: usable for decryption. */
  public static final Long DECRYPT = Long.valueOf(PKCS11Constants.CKA_DECRYPT);

  /** CKA_WRAP: usable for wrapping. */
  public static final Long WRAP = Long.valueOf(PKCS11Constants.CKA_WRAP);

  /** CKA_UNWRAP: usable for unwrapping. */
  public static final Long UNWRAP = Long.valueOf(PKCS11Constants.CKA_UNWRAP);

  /** CKA_SIGN: usable for signing. */
  public static final Long SIGN = Long.valueOf(PKCS11Constants.CKA_SIGN);

  /** CKA_VERIFY: usable for verification. */
  public static final Long VERIFY = Long.valueOf(PKCS11Constants.CKA_VERIFY);

  /** CKA_EXTRACTABLE: extractable. */
  public static final Long EXTRACTABLE = Long.valueOf(PKCS11Constants.CKA_EXTRACTABLE);

  /** CKA_VALUE: value. */
  public static final Long VALUE = Long.valueOf(PKCS11Constants.CKA_VALUE);

  /** CKA_VALUE_LEN: value length in bytes. */
  public static final Long VALUE_LEN = Long.valueOf(PKCS11Constants.CKA_VALUE_LEN);

  /** CKA_VALUE_BITS: value length in bits. */
  public static final Long VALUE_BITS = Long.valueOf(PKCS11Constants.CKA_VALUE_BITS);

  /** CKA_PRIME: prime. */
  public static final Long PRIME = Long.valueOf(PKCS11Constants.CKA_PRIME);

  /** CKA_SUBPRIME: subprime. */
  public static final Long SUBPRIME = Long.valueOf(PKCS11Constants.CKA_SUBPRIME);

  /** CKA_BASE: base. */
  public static final Long BASE = Long.valueOf(PKCS11Constants.CKA_BASE);

  /** CKA_EC_PARAMS: EC domain parameters (DER). */
  public static final Long EC_PARAMS = Long.valueOf(PKCS11Constants.CKA_EC_PARAMS);

  /** CKA_EC_POINT: EC point (DER octet string). */
  public static final Long EC_POINT = Long.valueOf(PKCS11Constants.CKA_EC_POINT);

  /** The CKA_ type. */
  protected Long type;

  /** True if the attribute has a value. */
  protected boolean present;

  /** True if the token refused to reveal the value. */
  protected boolean sensitive;

  /**
   * Creates an attribute without value.
   *
   * @param type the CKA_ type
   */
  public Attribute(Long type) {
    this.type = type;
  }

  /**
   * @return the CKA_ type
   */
  public Long getType() {
    return type;
  }

  /**
   * @return true if the attribute has a value
   */
  public boolean isPresent() {
    return present;
  }

  /**
   * @param present true if the attribute has a value; false leaves it out of templates
   */
  public void setPresent(boolean present) {
    this.present = present;
  }

  /**
   * @return true if the token refused to reveal the value (CKR_ATTRIBUTE_SENSITIVE)
   */
  public boolean isSensitive() {
    return sensitive;
  }

  void setSensitive(boolean sensitive) {
    this.sensitive = sensitive;
  }

  /**
   * Takes the value the token returned.
   *
   * @param value the native value
   * @param length its length in bytes
   */
  abstract void setNativeValue(Pointer value, int length);

}
