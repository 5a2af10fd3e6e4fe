package iaik.pkcs.pkcs11.provider.ciphers;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.parameters.RC2CbcParameters;
import iaik.pkcs.pkcs11.parameters.RC2Parameters;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;

/**
 * This is the RC2 cipher implementation of the PKCS#11 provider.
 */
public class Rc2Cipher extends BlockCipher {

  /**
   * Default mechanism when no mode and padding is set.
   */
  protected final static Mechanism defaultMechanism = Mechanism.get(PKCS11Constants.CKM_RC2_ECB);

  /**
   * Table mapping combinations of modes and padding to mechanisms.
   */
  protected static java.util.Hashtable modeMechanisms;

  /**
   * The RC2 parameter specification.
   */
  protected javax.crypto.spec.RC2ParameterSpec parameterSpec;

  /**
   * Flag whether a parameter specification is pending, i.e. was given in init.
   */
  protected boolean specPending;

  /**
   * Returns all mechanisms that can be used for this algorithm.
   * 
   * @return the mechanisms that can be used for this algorithm.
   */
  protected Mechanism[] getMechanisms() {
    // Lazily filled, inherited field: RC2 CBC with padding, then ECB, then plain CBC.
    if (mechanisms == null) {
      mechanisms =
          new Mechanism[] {Mechanism.get(PKCS11Constants.CKM_RC2_CBC_PAD),
              Mechanism.get(PKCS11Constants.CKM_RC2_ECB),
              Mechanism.get(PKCS11Constants.CKM_RC2_CBC)};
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
    // Rethrown unchanged, so the checked InvalidKeyException still reaches the caller.
    try {
      if (keyObject == null) {
        throw new NullPointerException("Argument \"keyObject\" must not be null.");
      }
      // Only an RC2SecretKey or a subclass of it is accepted.
      if (!(keyObject instanceof iaik.pkcs.pkcs11.objects.RC2SecretKey)) {
        throw new InvalidKeyException(
            "PKCS#11 key object inside IAIKPKCS11SecretKey must be of type RC2SecretKey");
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
    return "RC2";
  }

  /**
   * Create a Hashtable to map modes and padding to mechanisms.
   * 
   * @return a Hashtable mapping modes and padding to mechanisms.
   */
  protected java.util.Hashtable createMechanismTable()

  {
    // Static, per class, built on first call. Lowercase "mode/padding" keys; only these three
    // combinations are mapped.
    if (modeMechanisms == null) {
      java.util.Hashtable table = new java.util.Hashtable(3);
      table.put("ecb/nopadding", Mechanism.get(PKCS11Constants.CKM_RC2_ECB));
      table.put("cbc/nopadding", Mechanism.get(PKCS11Constants.CKM_RC2_CBC));
      table.put("cbc/pkcs5padding", Mechanism.get(PKCS11Constants.CKM_RC2_CBC_PAD));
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
    // Always RC2 ECB; RC2 parameters are attached later in getMechanism, not here.
    return defaultMechanism;
  }

  /**
   * Returns the current mechanism for this block cipher.
   * 
   * @return the current mechanism.
   */
  protected Mechanism getMechanism() {
    // The mechanism is looked up again only after the mode, padding or RC2 spec has changed.
    // Otherwise the mechanism from the last lookup is returned as is.
    if (modeSet || paddingSet || specPending) {
      Mechanism usedMechanism = null;

      try {
        // If no mechanism matches, the result stays null and callers must handle that. initOnToken
        // turns it into an exception.
        usedMechanism = lookupMechanism();
      } catch (java.security.NoSuchAlgorithmException ex) {
        // the mechanism stays null
      }

      // Parameters are attached only when a spec is present. ECB needs just the effective key
      // bits, while CBC below also needs the IV from the spec.
      if (usedMechanism != null && cipherMode.equalsIgnoreCase("ecb") && parameterSpec != null) {
        // install parameters
        int effectiveKeyBits = parameterSpec.getEffectiveKeyBits();
        usedMechanism.setParameters(new RC2Parameters(effectiveKeyBits));
      } else if (usedMechanism != null && cipherMode.equalsIgnoreCase("cbc") && parameterSpec != null) {
        // install parameters
        int effectiveKeyBits = parameterSpec.getEffectiveKeyBits();
        byte[] iv = parameterSpec.getIV();

        usedMechanism.setParameters(new RC2CbcParameters(effectiveKeyBits, iv));
      }

      // This overwrites the cached mechanism even when it is null.
      mechanism = usedMechanism;

      // Clearing all three flags makes later calls reuse this mechanism until a new mode, padding
      // or spec is set.
      modeSet = false;
      paddingSet = false;
      specPending = false;
    }

    return mechanism;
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

    // Negative lengths give -1; otherwise input plus 15, e.g. 16 bytes give 31.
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

        if (keyObject instanceof iaik.pkcs.pkcs11.objects.RC2SecretKey) {
          // RC2 keys vary in length, so the byte length is read from the key object and shifted
          // left by 3; a 5-byte key gives 40 bits.
          return ((iaik.pkcs.pkcs11.objects.RC2SecretKey) keyObject).getValueLen().getLongValue()
              .intValue() << 3;
        } else {
          throw new InvalidKeyException(
              "The provided IAIKPKCS11SecretKey must contain a RC2 secret key but contains: "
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
   * Initializes this cipher on the token.
   * 
   * @param operationMode
   *          the operation mode of this cipher (this is one of Cipher.ENCRYPT_MODE, Cipher.DECRYPT_MODE,
   *          Cipher.WRAP_MODE or Cipher.UNWRAP_MODE)
   * @param key
   *          the encryption key.
   * @param algorithmParameterSpec
   *          the algorithm parameters (may be null).
   * @param random
   *          the source of randomness.
   * @exception InvalidKeyException
   *              if the given key is inappropriate for initializing this cipher.
   * @exception InvalidAlgorithmParameterException
   *              if algorithmParameterSpec is inappropriate for this cipher, or this cipher requires algorithm
   *              parameters and algorithmParameterSpec is null.
   */
  protected void initOnToken(int operationMode, java.security.Key key,
      java.security.spec.AlgorithmParameterSpec algorithmParameterSpec,
      java.security.SecureRandom random) {
    try {
      // Only the four Cipher modes are accepted; any other value fails before the key is looked
      // at.
      if ((operationMode != javax.crypto.Cipher.DECRYPT_MODE)
          && (operationMode != javax.crypto.Cipher.ENCRYPT_MODE)
          && (operationMode != javax.crypto.Cipher.UNWRAP_MODE)
          && (operationMode != javax.crypto.Cipher.WRAP_MODE)) {
        throw new iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception("Unknown operation mode: "
            + operationMode);
      }
      this.mode = operationMode;

      // instanceof is false for null too, so a null key fails here with InvalidKeyException.
      if ((key instanceof iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey) == false) {
        throw new InvalidKeyException("key must be of type "
            + "iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey!");
      }

      this.iaikKey = (iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey) key;

      this.keyObject = this.iaikKey.getKeyObject();
      // The key object is checked for RC2 before any parameter handling, so a wrong key type is
      // reported first.
      validateKeyObject(this.keyObject);

      // ECB and CBC both require an RC2ParameterSpec, even ECB, because the effective key bits
      // come from it. For other modes the spec is not examined.
      if (this.cipherMode.equalsIgnoreCase("ecb")) {
        if (algorithmParameterSpec != null
            && (algorithmParameterSpec instanceof javax.crypto.spec.RC2ParameterSpec)) {
          this.parameterSpec = (javax.crypto.spec.RC2ParameterSpec) algorithmParameterSpec;
          // specPending forces getMechanism to look up again and attach the new parameters.
          specPending = true;
        } else {
          throw new InvalidAlgorithmParameterException(
              "RC2ParameterSpec required, but parameterSpecs is: " + algorithmParameterSpec);
        }
      } else if (this.cipherMode.equalsIgnoreCase("cbc")) {
        if (algorithmParameterSpec != null
            && (algorithmParameterSpec instanceof javax.crypto.spec.RC2ParameterSpec)) {
          this.parameterSpec = (javax.crypto.spec.RC2ParameterSpec) algorithmParameterSpec;
          specPending = true;

          // CBC also needs an IV inside the spec; a null IV is rejected here.
          if (parameterSpec.getIV() == null) {
            throw new InvalidAlgorithmParameterException(
                "Initialization vector required in RC2ParameterSpec in CBC mode, in the given RC2ParameterSpec it is null.");
          }
        } else {
          throw new InvalidAlgorithmParameterException(
              "RC2ParameterSpec required, but parameterSpecs is: " + algorithmParameterSpec);
        }
      }

      // Resolves mode, padding and the pending spec into one mechanism; a null result means the
      // combination has no entry in the table.
      this.mechanism = getMechanism();
      if (this.mechanism == null) {
        throw new iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception(
            "The currently selected combination of mode and padding is not supported: "
                + this.cipherMode + "/" + this.padding);
      }

      // Called only after the key, the parameters and the mechanism have all been checked.
      activate();

    } catch (java.lang.Throwable ex) {
      throw rethrow(ex);
    }

  }

  /**
   * Rethrows the given throwable without declaring checked exceptions.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The unchecked cast lets checked exceptions from initOnToken escape without a throws clause;
    // the method never returns.
    throw (T) thrown;
  }

}
