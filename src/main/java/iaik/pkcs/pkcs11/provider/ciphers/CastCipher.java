package iaik.pkcs.pkcs11.provider.ciphers;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.security.InvalidKeyException;

/**
 * This is the CAST cipher implementation of the PKCS#11 provider.
 */
public class CastCipher extends BlockCipher {

  /**
   * Default mechanism when no mode and padding is set.
   */
  protected final static Mechanism defaultMechanism = Mechanism.get(PKCS11Constants.CKM_CAST_ECB);

  /**
   * Table mapping combinations of modes and padding to mechanisms.
   */
  protected static java.util.Hashtable modeMechanisms;

  /**
   * Returns all mechanisms that can be used for this algorithm.
   * 
   * @return the mechanisms that can be used for this algorithm.
   */
  protected Mechanism[] getMechanisms() {
    // Built lazily into the inherited mechanisms field and reused on later calls. CBC with padding
    // comes first, then ECB, then plain CBC.
    if (mechanisms == null) {
      mechanisms =
          new Mechanism[] {Mechanism.get(PKCS11Constants.CKM_CAST_CBC_PAD),
              Mechanism.get(PKCS11Constants.CKM_CAST_ECB),
              Mechanism.get(PKCS11Constants.CKM_CAST_CBC)};
    }
    return mechanisms;
  }

  /**
   * Get the algorithm name of this algorithm for error messages.
   * 
   * @return the algorithm name of this algorithm for error messages.
   */
  protected String getAlgorithmName()

  {
    return "CAST";
  }

  /**
   * Checks the key object that was retrieved from the given
   * {@link iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey} whether it is suitable for the use with the algorithm
   * string of this algorithm, e.g., whether the key object corresponds to the algorithm string. For example, an
   * {@link iaik.pkcs.pkcs11.provider.ciphers.DesCipher} must check whether the key object is a DESSecretKey.
   * 
   * @param keyObject
   *          the key object from the {@link iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey}.
   * @exception InvalidKeyException
   *              if the key is inappropriate.
   */
  protected void validateKeyObject(iaik.pkcs.pkcs11.objects.Key keyObject) {
    // Failures are rethrown unchanged through rethrow, so the checked InvalidKeyException gets out
    // although this method declares no throws clause.
    try {
      if (keyObject == null) {
        throw new NullPointerException("Argument \"keyObject\" must not be null.");
      }
      // Only a CASTSecretKey is accepted; subclasses of it also pass this instanceof test.
      if (!(keyObject instanceof iaik.pkcs.pkcs11.objects.CASTSecretKey)) {
        throw new InvalidKeyException(
            "PKCS#11 key object inside IAIKPKCS11SecretKey must be of type CASTSecretKey");
      }
    } catch (java.lang.Throwable ex) {
      throw rethrow(ex);
    }
  }

  /**
   * Create a Hashtable to map modes and padding to mechanisms.
   * 
   * @return a Hashtable mapping modes and padding to mechanisms.
   */
  protected java.util.Hashtable createMechanismTable()

  {
    // The table is static, so it is built once and shared by all CastCipher instances. Keys are
    // lowercase "mode/padding" strings, and only these three combinations map to a mechanism.
    if (modeMechanisms == null) {
      java.util.Hashtable table = new java.util.Hashtable(3);
      table.put("ecb/nopadding", Mechanism.get(PKCS11Constants.CKM_CAST_ECB));
      table.put("cbc/nopadding", Mechanism.get(PKCS11Constants.CKM_CAST_CBC));
      table.put("cbc/pkcs5padding", Mechanism.get(PKCS11Constants.CKM_CAST_CBC_PAD));
      modeMechanisms = table;
    }
    return modeMechanisms;
  }

  /**
   * Create a mechanism that will be used for this instance of the Cipher.
   * 
   * @return a mechanism that will be used for this instance of the Cipher.
   */
  protected Mechanism createMechanism() {
    // Always ECB, whatever mode or padding is requested later.
    return defaultMechanism;
  }

  /**
   * Determines the maximum number of bytes needed for output when encrypting inputLength number of bytes with the
   * algorithm of this token.
   * 
   * @param inputLength
   *          number of bytes to encrypt.
   * @return the maximum number of bytes needed for output of the en- or decryption of the block cipher.
   */
  protected int getTokenOutputSize(int inputLength) {

    // A negative input length yields -1. Otherwise 15 bytes are added, so 16 input bytes give 31.
    int returnValue = -1;
    if (inputLength >= 0) {
      returnValue = inputLength + 15;
    }
    return returnValue;
  }

  /**
   * Determines the current keysize in bits of the specified key.
   * 
   * @param key
   *          the key to be checked.
   * @return the key length in bits.
   */
  protected int getTokenKeySize(java.security.Key key) {
    try {

      if (key == null) {
        throw new NullPointerException("Argument \"key\" must not be null.");
      }

      if (key instanceof iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey) {
        iaik.pkcs.pkcs11.objects.SecretKey keyObject =
            (iaik.pkcs.pkcs11.objects.SecretKey) ((iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey) key)
                .getKeyObject();

        if (keyObject instanceof iaik.pkcs.pkcs11.objects.CASTSecretKey) {
          // The key object gives its length in bytes; shifting left by 3 multiplies by 8, so a
          // 16-byte key gives 128 bits.
          return ((iaik.pkcs.pkcs11.objects.CASTSecretKey) keyObject).getValueLen().getLongValue()
              .intValue() << 3;
        } else {
          throw new InvalidKeyException(
              "The provided IAIKPKCS11SecretKey must contain a CAST secret key but contains: "
                  + keyObject.toString());
        }

      } else {
        throw new InvalidKeyException(
            "The provided key must be an IAIKPKCS11SecretKey but it is: " + key.toString());
      }
    } catch (java.lang.Throwable ex) {
      throw rethrow(ex);
    }
  }

  /**
   * Returns the default block size.
   * 
   * @return the default block size.
   */
  protected int getDefaultBlockSize() {
    return 8;
  }

  /**
   * Rethrows the given throwable without declaring checked exceptions.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The unchecked cast lets any Throwable, checked or not, be thrown without being declared; the
    // call site infers T as RuntimeException. The method never returns normally, and callers write
    // "throw rethrow(ex)" only so the compiler sees the path end.
    throw (T) thrown;
  }

}
