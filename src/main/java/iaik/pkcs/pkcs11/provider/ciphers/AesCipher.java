package iaik.pkcs.pkcs11.provider.ciphers;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.objects.AESSecretKey;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.security.InvalidKeyException;
import java.util.Hashtable;

/**
 * This class implements the symmetric algorithm AES (Rijndael).
 *
 */
public class AesCipher
extends BlockCipher {
  /**
   * Predefined ECB mechanism.
   */
  protected static final Mechanism ecbMechanism = Mechanism.get(PKCS11Constants.CKM_AES_ECB);

  /**
   * Static hashtable for faster retrieval of mechanism for given mode and padding.
   */
  protected static Hashtable mechanismTable = null;

  /**
   * The array is built lazily per instance. Its three entries (CBC_PAD, ECB, CBC) match the three
   * encrypt/decrypt rows of BlockCipher.getMechanismInfos.
   */
  protected Mechanism[] getMechanisms() {

    if( this.mechanisms == null ) {
      this.mechanisms = new Mechanism[] {
          Mechanism.get(PKCS11Constants.CKM_AES_CBC_PAD),
          Mechanism.get(PKCS11Constants.CKM_AES_ECB),
          Mechanism.get(PKCS11Constants.CKM_AES_CBC),
      };
    }
    return this.mechanisms;
  }

  /**
   * Checks the given key. This implementation accepts AESSecretKey objects.
   * @param keyObject the key object, which should be checked.
   *
   * @exception NullPointerException if the given key is <code>null</code>.
   * @exception InvalidKeyException if the given key is no AESSecretKey object
   */
  protected void validateKeyObject(Key keyObject) {
    try {
      if( keyObject == null )
        throw new NullPointerException("Argument \"keyObject\" must not be null.");
      // Only AES key objects are accepted. Other secret key types fail here, before any mechanism
      // is chosen.
      if(!(keyObject instanceof AESSecretKey) )
        throw new InvalidKeyException("PKCS#11 key object inside IAIKPKCS11SecretKey " +
        "must be of type AESSecretKey");
    } catch (Throwable ex) {
      throw rethrowUnchecked(ex);
    }
  }

  protected String getAlgorithmName() {
    return "AES";
  }

  /**
   * Creates and returns a hashtable containing the different mechanisms needed
   * for this cipher and the different cipher modes.
   *
   * @return The hashtable containing the mechanisms.
   */
  protected Hashtable createMechanismTable() {

    // mechanismTable is static, so the table is built once and shared by all AES instances. This
    // method is reached from BlockCipher's field initializer, before this class's constructor
    // runs.
    if( this.mechanismTable == null ) {
      Hashtable table = new Hashtable(3);

      // Keys are lowercase "mode/padding" to match the lowercased lookup key in
      // BlockCipher.lookupMechanism. "ecb/pkcs5padding" has no entry, so that combination fails
      // lookup.
      table.put("ecb/nopadding",Mechanism.get(PKCS11Constants.CKM_AES_ECB));
      table.put("cbc/nopadding",Mechanism.get(PKCS11Constants.CKM_AES_CBC));
      table.put("cbc/pkcs5padding", Mechanism.get(PKCS11Constants.CKM_AES_CBC_PAD));

      this.mechanismTable = table;
    }
    return this.mechanismTable;
  }

  /**
   * Creates and returns the global mechanism used for the current mode and padding.
   *
   * @return The created mechanism.
   */
  protected Mechanism createMechanism() {
    // This always returns the ECB mechanism, whatever mode is set.
    return this.ecbMechanism;
  }

  /**
   * Gets the key size of the key in bits.
   *
   * @param key the key to return the key size from.
   * @return the key size of the key in bits.
   */
  protected int getTokenKeySize(java.security.Key key) {
    try {

      if (key == null) {
        throw new NullPointerException("Argument \"key\" must not be null.");
      }

      int resultKeySize = -1;

      if( key instanceof IAIKPKCS11SecretKey) {
        // A key object that is not a PKCS#11 SecretKey fails this cast with ClassCastException,
        // which the catch rethrows.
        SecretKey keyObject = (SecretKey) ((IAIKPKCS11SecretKey)key).getKeyObject();

        if( keyObject instanceof AESSecretKey) {
          // The value length is in bytes and is shifted left by 3 to give bits, e.g. 16 -> 128 and
          // 32 -> 256.
          resultKeySize = ((AESSecretKey)keyObject).getValueLen().getLongValue().intValue() << 3;
        } else {
          throw new InvalidKeyException("The provided IAIKPKCS11SecretKey must contain a AES secret key" +
              " but contains: " + keyObject.toString());
        }
      } else {
        throw new InvalidKeyException("The provided key must be an IAIKPKCS11SecretKey but it is: " + key.toString());
      }

      return resultKeySize;
    } catch (Throwable ex) {
      throw rethrowUnchecked(ex);
    }
  }

  /**
   * Gets the default block size for this cipher (in the current case in bytes).
   *
   * @return the block size for this cipher in bytes.
   */
  protected int getDefaultBlockSize() {
    // In CBC encryption without a given IV, this is also the length of the random IV, 16 bytes.
    return 16;
  }

  /**
   * Throws the given throwable without the compiler requiring it to be declared.
   */
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable ex) throws T {
    throw (T) ex;
  }
}
