package iaik.pkcs.pkcs11.provider.ciphers;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.objects.CAST3SecretKey;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.security.InvalidKeyException;
import java.util.Hashtable;

/**
 * Implementation of the CAST3 cipher.
 *
 */
public class Cast3Cipher
extends BlockCipher
{
  /**
   * Predefined ECB mechanism.
   */
  protected static final Mechanism ecbMechanism = Mechanism.get(PKCS11Constants.CKM_CAST3_ECB);

  /**
   * Static hashtable for faster retrieval of mechanims for given mode and padding.
   */
  protected static Hashtable mechanismTable = null;

  /**
   * The order CBC_PAD, ECB, CBC follows the three rows of BlockCipher.getMechanismInfos.
   */
  protected Mechanism[] getMechanisms() {

    if( this.mechanisms == null ) {
      this.mechanisms = new Mechanism[] {
          Mechanism.get(PKCS11Constants.CKM_CAST3_CBC_PAD),
          Mechanism.get(PKCS11Constants.CKM_CAST3_ECB),
          Mechanism.get(PKCS11Constants.CKM_CAST3_CBC),
      };
    }
    return this.mechanisms;
  }

  /**
   * Checks the given key. This implementation accepts CAST3SecretKey objects.
   * @param keyObject the key object, which should be checked.
   *
   * @exception NullPointerException if the given key is <code>null</code>.
   * @exception InvalidKeyException if the given key is no CAST3SecretKey object
   */
  protected void validateKeyObject(Key keyObject) {
    try {
      if( keyObject == null )
        throw new NullPointerException("Argument \"keyObject\" must not be null.");
      // Only CAST3 key objects are accepted. Any other type fails before a mechanism is chosen.
      if(!(keyObject instanceof CAST3SecretKey) )
        throw new InvalidKeyException("PKCS#11 key object inside IAIKPKCS11SecretKey " +
        "must be of type CAST3SecretKey");
    } catch (Throwable ex) {
      throw rethrowUnchecked(ex);
    }
  }

  protected String getAlgorithmName() {
    return "CAST3";
  }

  /**
   * Creates and returns a hashtable containing the different mechanisms needed
   * for this cipher and the different cipher modes.
   *
   * @return The hashtable containing the mechanisms.
   */
  protected Hashtable createMechanismTable() {

    // The static table is built once and shared by all instances. It is reached from BlockCipher's
    // field initializer, before this constructor runs.
    if( this.mechanismTable == null ) {
      Hashtable table = new Hashtable(3);

      // Keys are lowercase to match lookupMechanism. "ecb/pkcs5padding" has no entry and fails
      // lookup.
      table.put("ecb/nopadding",Mechanism.get(PKCS11Constants.CKM_CAST3_ECB));
      table.put("cbc/nopadding",Mechanism.get(PKCS11Constants.CKM_CAST3_CBC));
      table.put("cbc/pkcs5padding", Mechanism.get(PKCS11Constants.CKM_CAST3_CBC_PAD));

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
    return ecbMechanism;
  }

  /**
   * Returns the output size (in bytes) corresponding to the specified input length
   * (in bytes), i.e. the input length plus 15.
   *
   * @param   inputLength      the input length.
   *
   * @return  The output length in bytes or -1 if the input length is negative.
   */
  protected int getTokenOutputSize(int inputLength) {

    int resultSize = -1;

    // A negative length yields -1. Otherwise 15 is added, e.g. 8 -> 23 and 0 -> 15.
    if (inputLength >= 0) {
      resultSize = inputLength + 15;
    }

    return resultSize;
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

        if( keyObject instanceof CAST3SecretKey) {
          // The value length in bytes times 8 gives bits, e.g. 8 -> 64 and 5 -> 40.
          resultKeySize = ((CAST3SecretKey)keyObject).getValueLen().getLongValue().intValue() << 3;
        } else {
          throw new InvalidKeyException("The provided IAIKPKCS11SecretKey must contain a CAST3 secret key" +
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
    // The 8-byte block size is also the random IV length for CBC encryption without a given IV.
    return 8;
  }

  /**
   * Throws the given throwable without the compiler requiring it to be declared.
   */
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable ex) throws T {
    throw (T) ex;
  }
}
