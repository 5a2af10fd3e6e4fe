package iaik.pkcs.pkcs11.provider.ciphers;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.parameters.InitializationVectorParameters;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;
import iaik.pkcs.pkcs11.provider.spec.PKCS11Spec;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Hashtable;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

/**
 * This class implements the symmetric generic block ciphers.
 */
public abstract class BlockCipher
extends PKCS11Cipher {

  /**
   * Hashtable for faster retrieval of mechanims for given mode and padding.
   */
  protected Hashtable modePaddingMechanisms = createMechanismTable();

  /**
   * Array of possible modes.
   */
  protected static Vector supportedModes;

  /**
   * Array of possible paddings.
   */
  protected static Vector supportedPaddings;

  /**
   * Contains the IV parameters used for encryption.
   */
  protected IvParameterSpec ivSpec;

  /**
   * Indicates whether or not the context of this cipher has changed.
   */
  protected boolean dirty;

  /**
   * Creates a new block cipher instance.
   */
  public BlockCipher() {

    // modePaddingMechanisms has already been filled by the field initializer at this point. That
    // initializer called the subclass's createMechanismTable before the subclass constructor ran.
    // New instances start as ECB/NoPadding.
    this.cipherMode = getDefaultMode();
    this.padding = getDefaultPadding();
  }

  /**
   * Three rows, each allowing encrypt and decrypt. The same two MechanismInfo objects are shared
   * by every row.
   */
  protected MechanismInfo[][] getMechanismInfos() {
    if( this.mechanismInfos == null ) {
      MechanismInfo encryptInfo = new MechanismInfo();
      encryptInfo.setEncrypt(true);
      MechanismInfo decryptInfo = new MechanismInfo();
      decryptInfo.setDecrypt(true);
      this.mechanismInfos = new MechanismInfo[][] {
          {encryptInfo, decryptInfo},
          {encryptInfo, decryptInfo},
          {encryptInfo, decryptInfo},
      };
    }
    return this.mechanismInfos;
  }

  /**
   * Checks the given key. This implementation accepts SecretKey objects.
   * @param keyObject the key object, which should be checked.
   *
   * @exception NullPointerException if the given key is <code>null</code>.
   * @exception InvalidKeyException if the given key is no SecretKey object
   */
  protected void validateKeyObject(Key keyObject) {
    try {
      if( keyObject == null )
        throw new NullPointerException("Argument \"keyObject\" must not be null.");
      // The check is against the PKCS#11 secret key object. Subclasses override it with their own
      // key-object types.
      if(!(keyObject instanceof iaik.pkcs.pkcs11.objects.SecretKey) )
        throw new InvalidKeyException("PKCS#11 key object inside IAIKPKCS11SecretKey " +
        "must be of type SecretKey");
    } catch (Throwable ex) {
      throw rethrowUnchecked(ex);
    }
  }

  protected void initWithParams(int opmode, java.security.Key key, AlgorithmParameters params, SecureRandom random) {

    try {
      AlgorithmParameterSpec algoSpec;
      try {
        // With null params, the spec passed on is null.
        algoSpec = (params != null) ? params.getParameterSpec(IvParameterSpec.class) : null;
        // The params are stored before initOnToken runs, so they stay set even if it throws.
        this.algorithmParams = params;
        initOnToken(opmode, key, algoSpec, random);
      } catch (InvalidParameterSpecException e) {
        // Conversion failures reach the caller as InvalidAlgorithmParameterException, the type
        // expected from Cipher.init for bad parameters.
        throw new InvalidAlgorithmParameterException(e.toString());
      }
    } catch (Throwable ex) {
      throw rethrowUnchecked(ex);
    }
  }

  /**
   * Initializes the cipher with an initialization vector. In CBC mode
   * an <code>IvParameterSpec</code> is required, except when encrypting, where
   * a random IV is created if none is given; otherwise an
   * <code>InvalidAlgorithmParameterException</code> will be thrown.
   *
   * @param opmode        Specifies whether the instance is in encryption,
   *                      decryption, wrap or unwrap mode.
   * @param key           The cipher key.
   * @param algorithmSpec The initialization vector. In CBC mode
   *                      you <CODE>must</CODE> supply an <CODE>IvParameterSpec</CODE>
   *                      unless encrypting.
   *                      Otherwise, set to <CODE>null</CODE>.
   * @param secureRandom  The source of randomness. May be <code>null</code>.
   *
   * @throws InvalidKeyException if the given key is inappropriate for
   *                             initializing this cipher.
   */
  protected void initOnToken(int opmode, java.security.Key key, AlgorithmParameterSpec algorithmSpec, SecureRandom secureRandom) {

    try {
      // Any opmode other than the four Cipher constants is rejected.
      if( opmode != Cipher.ENCRYPT_MODE && opmode != Cipher.DECRYPT_MODE &&
          opmode != Cipher.WRAP_MODE    && opmode != Cipher.UNWRAP_MODE ) {
        throw new IAIKPkcs11Exception("Unknown operation mode: " + opmode);
      }

      // A null key also fails this instanceof, so it is reported as InvalidKeyException.
      if (!(key instanceof IAIKPKCS11SecretKey)) {
        throw new InvalidKeyException("key must be of type iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey!");
      }

      IAIKPKCS11SecretKey k = (IAIKPKCS11SecretKey) key;

      // extract the keyobject
      Key pk11Key = k.getKeyObject();

      // check the key
      this.validateKeyObject(pk11Key);

      // An unwrap spec carries a key template plus an IV. The IV replaces algorithmSpec, so the
      // mode checks below see the IV rather than the wrapper.
      if( algorithmSpec instanceof PKCS11UnwrapKeySpec) {
        this.tokenSpec = (PKCS11Spec) algorithmSpec;
        this.keyTemplate = ((PKCS11UnwrapKeySpec)algorithmSpec).getKeyTemplate();
        algorithmSpec = ((PKCS11UnwrapKeySpec)algorithmSpec).getIV();
      }

      // ECB takes no parameters, so any non-null spec is rejected.
      if( this.cipherMode.equalsIgnoreCase("ecb")) {
        if( algorithmSpec != null) {
          throw new InvalidAlgorithmParameterException("AlgorithmParameterSpec not supported in ECB mode, but " +
              "parameterSpecs is: " + algorithmSpec);
        }
      }

      if( cipherMode.equalsIgnoreCase("cbc")) {
        // Only in ENCRYPT_MODE is a missing IV filled in: a random IV of block size from the
        // delegate's SecureRandom, e.g. 16 bytes for AES or 8 for CAST. The caller's secureRandom
        // is replaced. Decrypt, wrap and unwrap must supply an IV.
        if( opmode == Cipher.ENCRYPT_MODE && algorithmSpec == null) {
          secureRandom = this.getDelegateProvider().getSecureRandom(null);
          int blockSize = this.getDefaultBlockSize();
          if( blockSize < 0)
            throw new InvalidAlgorithmParameterException("No IV specified and unknown block size of cipher");
          byte[] ivBytes = new byte[blockSize];
          secureRandom.nextBytes(ivBytes);
          algorithmSpec = new IvParameterSpec(ivBytes);
        }
        // After the encryption default above, CBC requires an IvParameterSpec. Any other spec type
        // fails.
        if(algorithmSpec == null || !(algorithmSpec instanceof IvParameterSpec)) {
          throw new InvalidAlgorithmParameterException("AlgorithmParameterSpec IvParameterSpec required in CBC " +
              "mode, but parameterSpecs is: " + algorithmSpec);
        }
      }

      // Key, key object, mode and IV fields are assigned only after every check above has passed.
      this.iaikKey = k;
      this.keyObject = pk11Key;

      this.mode = opmode;
      // In ECB this is null. In CBC the check above guarantees an IvParameterSpec.
      this.ivSpec = (IvParameterSpec) algorithmSpec;
      // dirty forces getMechanism to rebuild the mechanism with the new IV, even when mode and
      // padding are unchanged.
      this.dirty = true;

      // get the mechanism ---
      this.mechanism = getMechanism();

      // A null mechanism means the mode/padding pair has no table entry. activate() runs only with
      // a mechanism.
      if (mechanism  == null) {
        throw new IAIKPkcs11Exception("The currently selected combination of mode and padding is not supported: " +
            this.cipherMode + "/" + this.padding);
      } else {
        activate();
      }
    } catch (Throwable ex) {
      throw rethrowUnchecked(ex);
    }
  }

  /**
   * Creates and returns the default parameters used by this cipher.
   *
   * @return The algorithm parameters or <code>null</code> if none are set.
   */
  protected AlgorithmParameters getDefaultParameters() {
    // Parameters are built only when an IV exists. Otherwise algorithmParams is returned as is,
    // possibly null.
    if (ivSpec != null) {
        // The software delegate supplies AlgorithmParameters for the name from getAlgorithmName(),
        // e.g. "AES". A new object at each call: an initialized one cannot take the current IV.
        algorithmParams = this.getDelegateProvider().getParameters(this.getAlgorithmName());
        if (algorithmParams == null) {
          throw new IAIKPkcs11Exception("No algorithm parameters implementation available from software delegate");
        }
      try {
        algorithmParams.init(ivSpec);
    } catch (InvalidParameterSpecException ex) {
      throw new IAIKPkcs11Exception("Could not convert IV parameter spec to parameters: " +
          ex);
      }
    }
    return algorithmParams;
  }

  /**
   * Gets the key size of the key in bits.
   *
   * @param key the key to return the key size from.
   * @return the key size of the key in bits.
   */
  protected abstract int getTokenKeySize(java.security.Key key);

  /**
   * Gets the default block size for this cipher.
   *
   * @return the block size for this cipher in bytes.
   */
  protected abstract int getDefaultBlockSize();

  /**
   * Creates and returns the default initialization vector used by this cipher.
   *
   * @return The initialization vector or <code>null</code> if no IV is used.
   */
  protected byte[] getDefaultIV() {
    // IvParameterSpec.getIV returns a new array each call, so callers cannot alter the stored IV.
    return (this.ivSpec != null) ? this.ivSpec.getIV() : null;
  }


  /**
   * Creates and returns the default mode used by this cipher.
   *
   * @return The default mode used by this cipher.
   */
  protected String getDefaultMode() {
    return "ECB";
  }

  /**
   * Creates and returns the default padding used by this cipher.
   *
   * @return The default padding used by this cipher.
   */
  protected String getDefaultPadding() {
    return "NoPadding";
  }

  /**
   * Creates and returns the global mechanism used for the current mode and padding.
   *
   * @return The created mechanism.
   */
  protected abstract Mechanism createMechanism();

  /**
   * Returns the global mechanism used for the current mode and padding.
   *
   * @return The created mechanism.
   */
  protected Mechanism getMechanism() {

    // need new mechanism ?
    Mechanism mech = null;
    // The mechanism is recomputed only after a mode, padding or init change. Otherwise the cached
    // one is returned.
    if (this.modeSet || this.paddingSet || this.dirty) {
      try {
        // An unsupported combination leaves mech null. The exception is swallowed, so the caller
        // sees only null.
        mech = lookupMechanism();
      } catch (NoSuchAlgorithmException ex) {
        // mode/padding-combination not supported
      }

      // store parameters in mechanism
      if (mech != null) {
        // Only CBC mechanisms get the IV as parameters. ECB mechanisms carry none.
        if (this.cipherMode.equalsIgnoreCase("cbc")) {
          if (ivSpec != null) {
            byte[] iv = ivSpec.getIV();
            // store parameters in mechanism
            mech.setParameters(new InitializationVectorParameters(iv));
          }
        }
      }
      this.mechanism = mech;

      // The flags are cleared even when lookup failed. Later calls then return the cached null
      // until mode, padding or init changes again.
      this.modeSet = false;
      this.paddingSet = false;
      this.dirty = false;
    }
    return this.mechanism;
  }

  /**
   * Finds and returns the correct mechanism used for the current mode and padding.
   *
   * @return The mechanism found.
   *
   * @exception NoSuchAlgorithmException if the combination of mode and padding is not supported.
   */
  protected Mechanism lookupMechanism() throws NoSuchAlgorithmException
  {
    try {
      Mechanism mech = null;

      StringBuffer sb = new StringBuffer(16);
      sb.append(this.cipherMode);
      sb.append('/');
      sb.append(this.padding);

      // Lowercasing lets "CBC/PKCS5Padding" match the table key "cbc/pkcs5padding".
      String key = sb.toString().toLowerCase();
      if( modePaddingMechanisms.containsKey(key) ) {
        mech = (Mechanism) this.modePaddingMechanisms.get(key);
        if( mech != null ) {
          // The table entry is shared by all instances. The clone keeps setParameters from
          // changing it.
          mech = (Mechanism) mech.clone();
        } else {
          throw new NoSuchAlgorithmException("Combination of mode and padding not supported: " + key);
        }
      } else {
        throw new NoSuchAlgorithmException("Combination of mode and padding not supported: " + key);
      }

      return mech;

    } catch (Throwable ex) {
      throw rethrowUnchecked(ex);
    }
  }

  /**
   * Creates and returns a hashtable containing the different mechanisms needed
   * for this cipher and the different cipher modes.
   *
   * @return The hashtable containing the mechanisms.
   */
  protected abstract Hashtable createMechanismTable();


  /**
   * Checks if the given mode is supported.
   *
   * @param mode The mode to be checked.
   * @return <code>true</code> if the mode is supported, <code>false</code> otherwise.
   */
  protected boolean isModeSupported(String mode) {
    boolean isSupported = false;

    // A null mode is reported as unsupported.
    if( mode != null) {
      // The list is built lazily, once for all instances, and holds lowercase names to match the
      // lowercased argument.
      if( supportedModes == null) {
        Vector modes = new Vector(2);
        modes.add("ecb");
        modes.add("cbc");
        supportedModes = modes;
      }
      isSupported = supportedModes.contains(mode.toLowerCase());
    }

    return isSupported;
  }

  /**
   * Checks if the given padding is supported.
   *
   * @param padding The padding to be checked.
   * @return <code>true</code> if the padding is supported, <code>false</code> otherwise.
   */
  protected boolean isPaddingSupported(String padding) {
    boolean isSupported = false;

    // A null padding is reported as unsupported.
    if( padding != null) {
      if( supportedPaddings == null) {
        Vector paddings = new Vector(2);
        paddings.add("nopadding");
        paddings.add("pkcs5padding");
        supportedPaddings = paddings;
      }
      isSupported = supportedPaddings.contains(padding.toLowerCase());
    }

    return isSupported;
  }

  /**
   * Throws the given throwable without the compiler requiring it to be declared.
   */
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable ex) throws T {
    // T is inferred as RuntimeException at call sites, so checked exceptions escape undeclared,
    // unchanged.
    throw (T) ex;
  }

}
