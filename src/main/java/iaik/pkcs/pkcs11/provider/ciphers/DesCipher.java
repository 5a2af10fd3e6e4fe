package iaik.pkcs.pkcs11.provider.ciphers;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.security.InvalidKeyException;

/**
 * This is the DES cipher implementation of the PKCS#11 provider.
 */
public class DesCipher extends BlockCipher {

  /**
   * Default mechanism when no mode and padding is set.
   */
  protected final static Mechanism defaultMechanism = Mechanism.get(PKCS11Constants.CKM_DES_ECB);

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
    // Filled lazily into the inherited mechanisms field: DES CBC with padding first, then ECB,
    // then plain CBC.
    if (mechanisms == null) {
      mechanisms =
          new Mechanism[] {Mechanism.get(PKCS11Constants.CKM_DES_CBC_PAD),
              Mechanism.get(PKCS11Constants.CKM_DES_ECB),
              Mechanism.get(PKCS11Constants.CKM_DES_CBC)};
    }
    return mechanisms;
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
    // Any exception, including the checked InvalidKeyException, passes through rethrow unchanged.
    try {
      if (keyObject == null) {
        throw new NullPointerException("Argument \"keyObject\" must not be null.");
      }
      // Only a DESSecretKey or a subclass of it passes; a triple-DES key object is rejected here.
      if (!(keyObject instanceof iaik.pkcs.pkcs11.objects.DESSecretKey)) {
        throw new InvalidKeyException(
            "PKCS#11 key object inside IAIKPKCS11SecretKey must be of type DESSecretKey");
      }
    } catch (java.lang.Throwable ex) {
      throw rethrow(ex);
    }
  }

  /**
   * Get the algorithm name of this algorithm for error messages.
   * 
   * @return the algorithm name of this algorithm for error messages.
   */
  protected String getAlgorithmName()

  {
    return "DES";
  }

  /**
   * Create a Hashtable to map modes and padding to mechanisms.
   * 
   * @return a Hashtable mapping modes and padding to mechanisms.
   */
  protected java.util.Hashtable createMechanismTable()

  {
    // Static, so each class keeps its own table, built on first use and then reused. Keys are
    // lowercase "mode/padding"; any other combination has no entry.
    if (modeMechanisms == null) {
      java.util.Hashtable table = new java.util.Hashtable(3);
      table.put("ecb/nopadding", Mechanism.get(PKCS11Constants.CKM_DES_ECB));
      table.put("cbc/nopadding", Mechanism.get(PKCS11Constants.CKM_DES_CBC));
      table.put("cbc/pkcs5padding", Mechanism.get(PKCS11Constants.CKM_DES_CBC_PAD));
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
    // Always ECB, regardless of any mode or padding requested.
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

    // -1 signals a negative input length; otherwise the result is the input plus 15, e.g. 8 bytes
    // give 23.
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

        if (keyObject instanceof iaik.pkcs.pkcs11.objects.DESSecretKey) {
          // A DES key is 8 bytes with 7 key bits per byte (the eighth is parity), so the size is
          // always 56 bits and the key object's own length is not read.
          return 8 * 7;
        } else {
          throw new InvalidKeyException(
              "The provided IAIKPKCS11SecretKey must contain a DES secret key but contains: "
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
    // Throws the given Throwable as an unchecked one; it never returns, and the return type exists
    // only so callers can write "throw rethrow(ex)".
    throw (T) thrown;
  }

}
