// Stand-in for the outside PKCS#11 wrapper library: a PKCS#11 object and its attributes (read
// from the native module through JNA).
package iaik.pkcs.pkcs11.objects;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.wrapper.Cryptoki;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;
import java.util.Hashtable;

/**
 * A PKCS#11 object: a table of attributes by type, and the handle of the object on the token if
 * it was read from there. Used as template too: every present attribute goes into it.
 */
public class Object {

  /** The attributes by CKA_ type (Long -> Attribute). */
  protected Hashtable<Long, Attribute> attributeTable = new Hashtable<Long, Attribute>();

  /** The handle of the object on the token; -1 for an object not read from a token. */
  protected long objectHandle = -1;

  /**
   * Creates an object with the class attribute, not present.
   */
  public Object() {
    putAttribute(new LongAttribute(Attribute.CLASS));
  }

  void putAttribute(Attribute attribute) {
    attributeTable.put(attribute.getType(), attribute);
  }

  /**
   * @return the class attribute (CKA_CLASS)
   */
  public LongAttribute getObjectClass() {
    return (LongAttribute) attributeTable.get(Attribute.CLASS);
  }

  /**
   * @return the handle of the object on the token, -1 if it was not read from a token
   */
  public long getObjectHandle() {
    return objectHandle;
  }

  /**
   * @return the attributes by CKA_ type (Long -> Attribute)
   */
  public Hashtable<Long, Attribute> getAttributeTable() {
    return attributeTable;
  }

  /**
   * Reads an object from the token: its class and key type (or certificate type) choose the class
   * of the result, then each attribute of that class is read on its own. An attribute the token
   * refuses as sensitive is marked sensitive and not present; one the object does not have stays
   * not present.
   *
   * @param session the session to read with
   * @param objectHandle the handle of the object
   * @return the object, of the class that fits it
   * @throws TokenException if reading fails for another reason
   */
  public static Object getInstance(Session session, long objectHandle) throws TokenException {
    Cryptoki cryptoki = session.getToken().getSlot().getModule().getCryptoki();
    Long sessionHandle = Long.valueOf(session.getSessionHandle());
    Long handle = Long.valueOf(objectHandle);
    LongAttribute objectClass = new LongAttribute(Attribute.CLASS);
    readAttribute(cryptoki, sessionHandle, handle, objectClass);
    Object object = new Object();
    long type = -1;
    Long classValue = objectClass.getLongValue();
    if (ObjectClass.SECRET_KEY.equals(classValue) || ObjectClass.PUBLIC_KEY.equals(classValue)
        || ObjectClass.PRIVATE_KEY.equals(classValue)) {
      LongAttribute keyType = new LongAttribute(Attribute.KEY_TYPE);
      readAttribute(cryptoki, sessionHandle, handle, keyType);
      if (keyType.getLongValue() != null) {
        type = keyType.getLongValue().longValue();
      }
      if (ObjectClass.SECRET_KEY.equals(classValue)) {
        object = newSecretKey(type);
      } else if (ObjectClass.PUBLIC_KEY.equals(classValue)) {
        object = newPublicKey(type);
      } else {
        object = newPrivateKey(type);
      }
    } else if (ObjectClass.CERTIFICATE.equals(classValue)) {
      LongAttribute certificateType = new LongAttribute(Attribute.CERTIFICATE_TYPE);
      readAttribute(cryptoki, sessionHandle, handle, certificateType);
      object = Long.valueOf(PKCS11Constants.CKC_X_509).equals(certificateType.getLongValue())
          ? new X509PublicKeyCertificate() : new Certificate();
    } else if (ObjectClass.DATA.equals(classValue)) {
      object = new Storage();
    }
    object.objectHandle = objectHandle;
    for (Attribute attribute : object.attributeTable.values()) {
      readAttribute(cryptoki, sessionHandle, handle, attribute);
    }
    return object;
  }

  private static Object newSecretKey(long keyType) {
    if (keyType == PKCS11Constants.CKK_GENERIC_SECRET) {
      return new GenericSecretKey();
    } else if (keyType == PKCS11Constants.CKK_AES) {
      return new AESSecretKey();
    } else if (keyType == PKCS11Constants.CKK_DES) {
      return new DESSecretKey();
    } else if (keyType == PKCS11Constants.CKK_DES2) {
      return new DES2SecretKey();
    } else if (keyType == PKCS11Constants.CKK_DES3) {
      return new DES3SecretKey();
    } else if (keyType == PKCS11Constants.CKK_RC2) {
      return new RC2SecretKey();
    } else if (keyType == PKCS11Constants.CKK_RC4) {
      return new RC4SecretKey();
    } else if (keyType == PKCS11Constants.CKK_RC5) {
      return new RC5SecretKey();
    } else if (keyType == PKCS11Constants.CKK_CAST) {
      return new CASTSecretKey();
    } else if (keyType == PKCS11Constants.CKK_CAST3) {
      return new CAST3SecretKey();
    } else if (keyType == PKCS11Constants.CKK_CAST128) {
      return new CAST128SecretKey();
    } else if (keyType == PKCS11Constants.CKK_IDEA) {
      return new IDEASecretKey();
    } else if (keyType == PKCS11Constants.CKK_BLOWFISH) {
      return new BlowfishSecretKey();
    } else if (keyType == PKCS11Constants.CKK_TWOFISH) {
      return new TwofishSecretKey();
    }
    return new SecretKey();
  }

  private static Object newPublicKey(long keyType) {
    if (keyType == PKCS11Constants.CKK_DSA) {
      return new DSAPublicKey();
    } else if (keyType == PKCS11Constants.CKK_DH) {
      return new DHPublicKey();
    } else if (keyType == PKCS11Constants.CKK_X9_42_DH) {
      return new X942DHPublicKey();
    } else if (keyType == PKCS11Constants.CKK_EC) {
      return new ECDSAPublicKey();
    }
    return new PublicKey();
  }

  private static Object newPrivateKey(long keyType) {
    if (keyType == PKCS11Constants.CKK_DSA) {
      return new DSAPrivateKey();
    } else if (keyType == PKCS11Constants.CKK_DH) {
      return new DHPrivateKey();
    } else if (keyType == PKCS11Constants.CKK_X9_42_DH) {
      return new X942DHPrivateKey();
    } else if (keyType == PKCS11Constants.CKK_EC) {
      return new ECDSAPrivateKey();
    }
    return new PrivateKey();
  }

  /**
   * Reads one attribute with C_GetAttributeValue: first its length, then its value.
   */
  private static void readAttribute(Cryptoki cryptoki, Long session, Long object,
      Attribute attribute) throws PKCS11Exception {
    attribute.setPresent(false);
    attribute.setSensitive(false);
    // CK_ATTRIBUTE {type, pValue, ulValueLen}
    long lengthOffset = (NativeLong.SIZE + Native.POINTER_SIZE - 1) / Native.POINTER_SIZE
        * Native.POINTER_SIZE + Native.POINTER_SIZE;
    Memory template = Cryptoki.struct(attribute.getType(), null, Long.valueOf(0));
    if (!getAttributeValue(cryptoki, session, object, template, attribute)) {
      return;
    }
    long length = template.getNativeLong(lengthOffset).longValue();
    if (length < 0) {
      // CK_UNAVAILABLE_INFORMATION
      return;
    }
    Memory value = new Memory(Math.max(length, 1));
    template = Cryptoki.struct(attribute.getType(), value, Long.valueOf(length));
    if (getAttributeValue(cryptoki, session, object, template, attribute)) {
      length = template.getNativeLong(lengthOffset).longValue();
      if (length >= 0) {
        attribute.setNativeValue(value, (int) length);
      }
    }
  }

  private static boolean getAttributeValue(Cryptoki cryptoki, Long session, Long object,
      Memory template, Attribute attribute) throws PKCS11Exception {
    try {
      cryptoki.call("C_GetAttributeValue", session, object, template, Long.valueOf(1));
      return true;
    } catch (PKCS11Exception ex) {
      if (ex.getErrorCode() == PKCS11Constants.CKR_ATTRIBUTE_SENSITIVE) {
        attribute.setSensitive(true);
        return false;
      } else if (ex.getErrorCode() == PKCS11Constants.CKR_ATTRIBUTE_TYPE_INVALID) {
        return false;
      }
      throw ex;
    }
  }

  /**
   * The object classes (CKO_ values).
   */
  public static class ObjectClass {

    /** CKO_DATA. */
    public static final Long DATA = Long.valueOf(PKCS11Constants.CKO_DATA);

    /** CKO_CERTIFICATE. */
    public static final Long CERTIFICATE = Long.valueOf(PKCS11Constants.CKO_CERTIFICATE);

    /** CKO_PUBLIC_KEY. */
    public static final Long PUBLIC_KEY = Long.valueOf(PKCS11Constants.CKO_PUBLIC_KEY);

    /** CKO_PRIVATE_KEY. */
    public static final Long PRIVATE_KEY = Long.valueOf(PKCS11Constants.CKO_PRIVATE_KEY);

    /** CKO_SECRET_KEY. */
    public static final Long SECRET_KEY = Long.valueOf(PKCS11Constants.CKO_SECRET_KEY);

  }

}
