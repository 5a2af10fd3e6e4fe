// Stand-in for the outside PKCS#11 wrapper library: a key
// (read from the native module through JNA by Object.getInstance).
package iaik.pkcs.pkcs11.objects;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * A key: the attributes every key has.
 */
public class Key extends Storage {

  /** The CKA_KEY_TYPE attribute: the key type. */
  protected LongAttribute keyType;

  /** The CKA_ID attribute: the key identifier. */
  protected ByteArrayAttribute id;

  /** The CKA_DERIVE attribute: true if keys can be derived from this key. */
  protected BooleanAttribute derive;

  /**
   * Creates the object with no attribute present.
   */
  public Key() {
    keyType = new LongAttribute(Attribute.KEY_TYPE);
    putAttribute(keyType);
    id = new ByteArrayAttribute(Attribute.ID);
    putAttribute(id);
    derive = new BooleanAttribute(Attribute.DERIVE);
    putAttribute(derive);
  }

  /**
   * @return the CKA_KEY_TYPE attribute: the key type
   */
  public LongAttribute getKeyType() {
    return keyType;
  }

  /**
   * @return the CKA_ID attribute: the key identifier
   */
  public ByteArrayAttribute getId() {
    return id;
  }

  /**
   * @return the CKA_DERIVE attribute: true if keys can be derived from this key
   */
  public BooleanAttribute getDerive() {
    return derive;
  }

  /**
   * The key types (CKK_ values).
   */
  public static class KeyType {

    /** CKK_RSA. */
    public static final Long RSA = Long.valueOf(PKCS11Constants.CKK_RSA);

    /** CKK_DSA. */
    public static final Long DSA = Long.valueOf(PKCS11Constants.CKK_DSA);

    /** CKK_DH. */
    public static final Long DH = Long.valueOf(PKCS11Constants.CKK_DH);

    /** CKK_EC. */
    public static final Long EC = Long.valueOf(PKCS11Constants.CKK_EC);

    /** CKK_X9_42_DH. */
    public static final Long X9_42_DH = Long.valueOf(PKCS11Constants.CKK_X9_42_DH);

    /** CKK_KEA. */
    public static final Long KEA = Long.valueOf(PKCS11Constants.CKK_KEA);

    /** CKK_GENERIC_SECRET. */
    public static final Long GENERIC_SECRET = Long.valueOf(PKCS11Constants.CKK_GENERIC_SECRET);

    /** CKK_RC2. */
    public static final Long RC2 = Long.valueOf(PKCS11Constants.CKK_RC2);

    /** CKK_RC4. */
    public static final Long RC4 = Long.valueOf(PKCS11Constants.CKK_RC4);

    /** CKK_DES. */
    public static final Long DES = Long.valueOf(PKCS11Constants.CKK_DES);

    /** CKK_DES2. */
    public static final Long DES2 = Long.valueOf(PKCS11Constants.CKK_DES2);

    /** CKK_DES3. */
    public static final Long DES3 = Long.valueOf(PKCS11Constants.CKK_DES3);

    /** CKK_CAST. */
    public static final Long CAST = Long.valueOf(PKCS11Constants.CKK_CAST);

    /** CKK_CAST3. */
    public static final Long CAST3 = Long.valueOf(PKCS11Constants.CKK_CAST3);

    /** CKK_CAST128. */
    public static final Long CAST128 = Long.valueOf(PKCS11Constants.CKK_CAST128);

    /** CKK_RC5. */
    public static final Long RC5 = Long.valueOf(PKCS11Constants.CKK_RC5);

    /** CKK_IDEA. */
    public static final Long IDEA = Long.valueOf(PKCS11Constants.CKK_IDEA);

    /** CKK_AES. */
    public static final Long AES = Long.valueOf(PKCS11Constants.CKK_AES);

    /** CKK_BLOWFISH. */
    public static final Long BLOWFISH = Long.valueOf(PKCS11Constants.CKK_BLOWFISH);

    /** CKK_TWOFISH. */
    public static final Long TWOFISH = Long.valueOf(PKCS11Constants.CKK_TWOFISH);

  }
}
