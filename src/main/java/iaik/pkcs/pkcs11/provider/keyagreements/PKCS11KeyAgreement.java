package iaik.pkcs.pkcs11.provider.keyagreements;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.AESSecretKey;
import iaik.pkcs.pkcs11.objects.Attribute;
import iaik.pkcs.pkcs11.objects.BlowfishSecretKey;
import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;
import iaik.pkcs.pkcs11.objects.CAST128SecretKey;
import iaik.pkcs.pkcs11.objects.CAST3SecretKey;
import iaik.pkcs.pkcs11.objects.CASTSecretKey;
import iaik.pkcs.pkcs11.objects.DES3SecretKey;
import iaik.pkcs.pkcs11.objects.DESSecretKey;
import iaik.pkcs.pkcs11.objects.GenericSecretKey;
import iaik.pkcs.pkcs11.objects.IDEASecretKey;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.RC2SecretKey;
import iaik.pkcs.pkcs11.objects.RC4SecretKey;
import iaik.pkcs.pkcs11.objects.RC5SecretKey;
import iaik.pkcs.pkcs11.objects.TwofishSecretKey;
import iaik.pkcs.pkcs11.provider.DelegateProvider;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.PKCS11EngineClass;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyAgreement;
import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;

/**
 * Super class for the Diffie-Hellman KeyAgreement implementations.
 * 
 * @invariants (spec != null)
 */
public abstract class PKCS11KeyAgreement extends KeyAgreementSpi implements PKCS11EngineClass {
  
  /**
   * Built once and cached, so later calls return the mechanism that getMechanism() gave on the
   * first call. Cloning lets setParameters(null) clear parameters on the copy only, leaving the
   * mechanism used for derivation intact.
   */
  protected Mechanism[] getMechanisms() {
    if (mechanisms == null) {
      // copy mechanism to regard a change in the set current mechanism
      Mechanism mechanism = (Mechanism) getMechanism().clone();
      // only the mechanism type matters for the capability check
      mechanism.setParameters(null);
      mechanisms = new Mechanism[] { mechanism };
    }
    return mechanisms;
  }
  
  /**
   * Built once and cached. It has one row per entry of getMechanisms(), and its single requirement
   * is that the mechanism supports derive.
   */
  protected MechanismInfo[][] getMechanismInfos() {
    if (mechanismInfos == null) {
      MechanismInfo mi = new MechanismInfo();
      mi.setDerive(true);
      mechanismInfos = new MechanismInfo[][] { new MechanismInfo[] { mi } };
    }
    return mechanismInfos;
  }
  
  /**
   * Check if the pkcs#11 module of a token manager supports the features
   * required by this key agreement.
   * 
   * @param tokenManager
   *          the token manager to be tested for capabilities.
   * @return true if the pkcs#11 module supports the required mechanism and
   *         feature.
   * @preconditions (tokenManager != null)
   * @postconditions
   */
  public boolean isSupportedBy(TokenManager tokenManager) {
    // A TokenException while querying the module counts as "not supported" and is not propagated.
    try {
      return tokenManager.isMechanismFeatureSupported(getMechanisms(), getMechanismInfos());
    } catch (TokenException ex) {
      return false;
    }
  }
  
  /**
   * The underlying token manager instance.
   */
  protected TokenManager tokenManager;
  
  /**
   * The session used during key agreement operation.
   */
  protected Session session;
  
  /**
   * The spec instance used for keyAgreement.
   */
  protected PKCS11KeyAgreementSpec spec;
  
  /**
   * Indicator that a phase of a key agreement operation has already been
   * executed on this instance.
   */
  protected boolean phaseDone;
  
  /**
   * Indicator that this instance has already been initialized with a base key.
   */
  protected boolean initialized;
  
  /**
   * Indicator that the session is open.
   */
  protected boolean sessionOpen;
  
  /**
   * The key this instance has been initialized with.
   */
  protected IAIKPKCS11Key initKey;
  
  /**
   * The base key for this key agreement derived from the initialized key and the
   * token object handle associated with the initkey.
   */
  protected Key baseKeyObject;

  /**
   * The peer key used by this key agreement.
   */
  protected IAIKPKCS11Key peerKey;

  /**
   * Check and prepare the key object of the key this instance is initialized with.
   */
  protected abstract void setBaseKey(Key key) throws InvalidKeyException;

  /**
   * Check and prepare the key object of the peer key.
   */
  protected abstract void setPeerKey(Key key) throws InvalidKeyException;

  /**
   * Lazily built cache for getMechanismInfos(); null until first use.
   */
  protected MechanismInfo[][] mechanismInfos;

  /**
   * Lazily built cache for getMechanisms(); null until first use.
   */
  protected Mechanism[] mechanisms;

  /**
   * Indicator that the operation is delegated to a software key agreement.
   */
  protected boolean softwareDelegated;

  /**
   * A software key agreement delegate.
   */
  protected KeyAgreement delegateAgreement;

  /**
   * The global key handler may replace the key before dispatch. Only IAIKPKCS11Key instances are
   * handled on the token; anything else goes to the software delegate. The delegate is created
   * once and reused across later inits.
   */
  protected void engineInit(java.security.Key key, SecureRandom random) throws InvalidKeyException {
    key = IAIKPkcs11.getGlobalKeyHandler().handleKeyAgreementKey(getAlgorithmName(), key,
        null);
    if (key instanceof IAIKPKCS11Key) {
      initFromKey(key, random);
      // Set only after initFromKey returns, so a rejected key leaves the previous mode in place.
      softwareDelegated = false;
    } else {
      if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
        throw new InvalidKeyException("The current key is not a key of this "
            + "provider, but software delegation is disabled.");
      }
      if (delegateAgreement == null) {
        createDelegateAgreement();
      }
      delegateAgreement.init(key, random);
      softwareDelegated = true;
    }
  }

  /**
   * Reads spec and tokenManager, so both must be assigned before this runs. An existing session is
   * reused. Login is requested on every call while isUseUserSession is set. TokenException is
   * rethrown unchecked as IAIKPkcs11Exception.
   */
  protected void openSession() {
    try {
      if (session == null) {
        session = spec.isUseROSession() ? tokenManager.getSession(false) : tokenManager
            .getSession(true);
      }
      if (spec.isUseUserSession()) {
        tokenManager.makeAuthorizedSession(session, null);
      }
    } catch (TokenException ex) {
      throw new IAIKPkcs11Exception(ex.toString());
    }
  }

  protected void activateSession() {
    openSession();
    sessionOpen = true;
  }

  /**
   * Afterwards session is null, and only activateSession (called from init and when a session key
   * takes the session) creates a new one.
   */
  protected void closeSession() {
    sessionOpen = false;
    tokenManager.disposeSession(session);
    session = null;
  }

  /**
   * Uses the token manager's provider when a token manager is known, otherwise the global delegate
   * provider. A missing engine for the algorithm is an unchecked error.
   */
  protected void createDelegateAgreement() {

    DelegateProvider delegateProvider;
    if (this.tokenManager != null) {
      delegateProvider = tokenManager.getProvider().getDelegateProvider();
    } else {
      delegateProvider = IAIKPkcs11.getGlobalDelegateProvider();
    }

    String algorithmName = getAlgorithmName();
    delegateAgreement = delegateProvider.getKeyAgreement(algorithmName);
    if (delegateAgreement == null) {
      throw new IAIKPkcs11Exception("Could not get delegate key agreement " + "engine for "
          + algorithmName);
    }
  }
  
  /**
   * Get the name of the algorithm represented by this KeyAgreement instance.
   * 
   * @return the name of the algorithm.
   */
  protected abstract String getAlgorithmName();
  
  /**
   * Initializes this key agreement instance with a given key.
   * 
   * @param key
   *          the base key used as an input to key agreement operation. (the one
   *          associated with this key agreement)
   * @param random
   *          the random number generator.
   * @exception NullPointerException
   *              if key is null.
   * @exception InvalidKeyException
   *              if key is not of type IAIKPKCS11Key
   * @preconditions (IAIKPkcs11.getCurrentProviderInstance != null)
   * @postconditions (key_agreemen.initialized)
   */
  protected void initFromKey(java.security.Key key, SecureRandom random) throws InvalidKeyException {
    // All checks run before any field is touched, so a rejected key leaves the instance as it was.
    if (key == null) {
      throw new NullPointerException("Argument \"key\" must not be null.");
    }
    if (!(key instanceof IAIKPKCS11Key)) {
      throw new InvalidKeyException("Argument \"key\" must be of type IAIKPKCS11Key.");
    }
    IAIKPkcs11 provider = IAIKPkcs11.getCurrentProviderInstance();
    if (provider == null) {
      throw new IAIKPkcs11Exception("No IAIKPkcs11 provider available.");
    }

    this.initKey = (IAIKPKCS11Key) key;
    
    Key keyObject = this.initKey.getKeyObject();
    setBaseKey(keyObject); // p.ex. sensitive, derivable etc.
    // Assigned only after setBaseKey has accepted the key object.
    this.baseKeyObject = keyObject;

    // A session held from an earlier init goes back to its token manager first.
    if (session != null) {
      closeSession();
    }
    this.tokenManager = provider.getTokenManager();
    // Default spec: no key template, so deriveKey builds one from the requested algorithm; the
    // user role is switched off.
    this.spec = (PKCS11KeyAgreementSpec) new PKCS11KeyAgreementSpec(null).setUseUserRole(false);

    // reserve the token for keyAgreement until close is called.
    activateSession();

    this.initialized = true;
  }
  
  /**
   * Same dispatch as the two-argument init, with params also passed to the key handler and the
   * delegate.
   */
  protected void engineInit(java.security.Key key, AlgorithmParameterSpec params, SecureRandom random)
      throws InvalidKeyException, InvalidAlgorithmParameterException {
    key = IAIKPkcs11.getGlobalKeyHandler().handleKeyAgreementKey(getAlgorithmName(), key,
        params);
    if (key instanceof IAIKPKCS11Key) {
      initFromKeyWithSpec(key, params, random);
      softwareDelegated = false;
    } else {
      if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
        throw new InvalidKeyException("The current key is not a key of this "
            + "provider, but software delegation is disabled.");
      }
      if (delegateAgreement == null) {
        createDelegateAgreement();
      }
      delegateAgreement.init(key, params, random);
      softwareDelegated = true;
    }
  }
  
  /**
   * Initialize this key agreement with a key and algorithm parameters.
   * 
   * @param key
   *          The key to initialize this key agreement instance with.
   * @param params
   *          The algorithm parameters to be specified for this key agreement
   *          instance. This must be an instance of PKCS11KeyAgreementSpec.
   * @param random
   *          A source of randomness for this key agreement instance. Not used
   *          by this implementation.
   * @exception NullPointerException
   *              if key is null.
   * @exception InvalidKeyException
   *              if the passed key is not of type IAIKPKCS11Key
   * @exception InvalidAlgorithmParameterException
   *              if params is not an instance of PKCS11KeyAgreementSpec
   * @postconditions (initialized)
   */
  protected void initFromKeyWithSpec(java.security.Key key, AlgorithmParameterSpec params, SecureRandom random)
      throws InvalidKeyException, InvalidAlgorithmParameterException {
    if (key == null) {
      throw new NullPointerException("Argument \"key\" must not be null.");
    }
    if (!(key instanceof IAIKPKCS11Key)) {
      throw new InvalidKeyException("Argument \"key\" must be of type IAIKPKCS11Key.");
    }
    // A null params fails the instanceof test and is rejected like any other type.
    if (params != null && params instanceof PKCS11KeyAgreementSpec) {

      this.initKey = (IAIKPKCS11Key) key;

      Key keyObject = this.initKey.getKeyObject();
      this.setBaseKey(keyObject);
      this.baseKeyObject = keyObject;
        
      this.spec = (PKCS11KeyAgreementSpec) params;

      // The token manager comes from the spec and is not checked against the token holding the
      // base key. A session held from an earlier init goes back to its token manager first.
      if (session != null) {
        closeSession();
      }
      tokenManager = this.spec.getTokenManager();
      // reserve the token for keyAgreement until close is called.
      activateSession();

      initialized = true;
    } else {
      throw new InvalidAlgorithmParameterException(
          "params must be null or instance of PKCS11KeyAgreementSpec");
    }
  }
  
  /**
   * The phase key passes through the global handler first. The mode chosen at init decides the
   * route, regardless of this key's type.
   */
  protected java.security.Key engineDoPhase(java.security.Key key, boolean lastPhase)
      throws InvalidKeyException {
    key = IAIKPkcs11.getGlobalKeyHandler().handleKeyAgreementPhaseKey(getAlgorithmName(),
        key);
    if (softwareDelegated) {
      if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
        throw new InvalidKeyException("The current key is not a key of "
            + "this provider, but software delegation is disabled.");
      }
      return delegateAgreement.doPhase(key, lastPhase);
    } else {
      return doPhase(key, lastPhase);
    }
  }
  
  /**
   * Execute a phase of the key agreement operation.
   * 
   * @param key
   *          The peer key.
   * @param lastPhase
   *          if true indicates that this is the last phase of the key
   *          agreement. Note: Currently only two party protocols are supported.
   * @return always null.
   * @exception InvalidKeyException
   *              if key is not of type IAIKPKCS11Key
   * @exception NullPointerException
   *              if key is null.
   * @exception IllegalStateException
   *              if this object was not initialized or this is not the last
   *              phase.
   * @preconditions (key != null)
   * @postconditions
   */
  protected java.security.Key doPhase(java.security.Key key, boolean lastPhase)
      throws InvalidKeyException {
    // Checks run in order: initialized, null, type, lastPhase. Only two-party agreement is
    // supported, so any non-final phase is rejected.
    if (!initialized) {
      throw new IllegalStateException("Key agreement not initialized!");
    }
    if (key == null) {
      throw new NullPointerException("Argument \"key\" must not be null.");
    }
    if (!(key instanceof IAIKPKCS11Key)) {
      throw new InvalidKeyException("Argument \"key\" must be of type IAIKPKCS11Key.");
    }
    if (!lastPhase) {
      throw new IllegalStateException("Multiple phases are unsupported");
    }

    // Kept because createKeyTemplate later sizes generic keys from this key's object.
    this.peerKey = (IAIKPKCS11Key) key;

    setPeerKey(this.peerKey.getKeyObject()); // p.ex. sensitive, derivable etc.

    this.phaseDone = true;

    // No intermediate key exists in a two-party agreement.
    return null;
  }
  
  protected byte[] engineGenerateSecret() {
    if (softwareDelegated) {
      if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
        throw new IAIKPkcs11Exception("The current key is not a key of this "
            + "provider, but software delegation is disabled.");
      }
      return delegateAgreement.generateSecret();
    } else {
      return extractSharedSecret();
    }
  }

  /**
   * Generate the shared secret and return its value.
   * 
   * @return A new array containing the shared secret or null, if this shared
   *         secret may not be extracted from the token (sensitive or not
   *         extractable).
   * @exception IllegalStateException
   *              if this key agreement was not properly initialized.
   * @preconditions
   * @postconditions
   */
  protected byte[] extractSharedSecret() {
    if (!initialized) {
      throw new IllegalStateException("Key agreement not initialized!");
    }

    // With a null algorithm and a non-sensitive template, the value can be read back. If the spec
    // supplies its own template, that template is used unchanged and may be sensitive.
    Key secretKey = deriveKey(null, false);

    byte[] sharedSecret = null;
    // we return the key bytes as the shared secret without closing the session!
    ByteArrayAttribute value = ((ByteArrayAttribute) secretKey.getAttributeTable().get(
        Attribute.VALUE));
    // Returns null when VALUE is absent or marked sensitive. The session stays open in every case.
    if (value != null && value.isPresent()) {
      if (!value.isSensitive())
        sharedSecret = value.getByteArrayValue();
    }

    return sharedSecret;
  }
  
  protected int engineGenerateSecret(byte[] sharedSecret, int offset) throws ShortBufferException {
    int numBytes;
    if (softwareDelegated) {
      if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
        throw new IAIKPkcs11Exception("The current key is not a key of this "
            + "provider, but software delegation is disabled.");
      }
      numBytes = delegateAgreement.generateSecret(sharedSecret, offset);
    } else {
      numBytes = generateSecretInto(sharedSecret, offset);
    }
    return numBytes;
  }

  /**
   * Extract the secret value into a provided byte buffer.
   * 
   * @param sharedSecret
   *          The buffer into which the shared secret will be copied.
   * @param offset
   *          The offset into sharedSecret at which to start copying the secret.
   * @return The number of bytes copied, or -1 if the secret cannot be
   *         extracted.
   * @exception NullPointerException
   *              if sharedSecret is null.
   * @exception ShortBufferException
   *              if the given output buffer is too small to hold the secret
   * @exception IllegalStateException
   *              if this key agreement was not properly initialized.
   * @preconditions (sharedSecret != null)
   * @postconditions
   */
  protected int generateSecretInto(byte[] sharedSecret, int offset) throws ShortBufferException {
    // Stays -1 when the secret cannot be extracted.
    int numBytes = -1;

    // Re-enters the dispatcher, which re-checks the delegation mode.
    byte[] buffer = engineGenerateSecret();

    if (buffer != null) {
      numBytes = buffer.length;
      // Checked only after the secret was derived, and only when one was returned. A null buffer
      // with an unextractable secret returns -1.
      if (sharedSecret == null) {
        throw new NullPointerException("Argument \"sharedSecret\" must not be null.");
      }
      // Example: a 10-byte buffer at offset 4 leaves 6 bytes free; an 8-byte secret then throws
      // ShortBufferException.
      if (numBytes > sharedSecret.length - offset) {
        throw new ShortBufferException("Buffer too small. Bytes available: "
            + (sharedSecret.length - offset) + ", bytes needed: " + numBytes);
      }
      System.arraycopy(buffer, 0, sharedSecret, offset, numBytes);
    }

    return numBytes;
  }
  
  protected SecretKey engineGenerateSecret(String algorithm)
      throws NoSuchAlgorithmException, InvalidKeyException {

    if (softwareDelegated) {
      if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
        throw new InvalidKeyException("The current key is not a key of this "
            + "provider, but software delegation is disabled.");
      }
      return delegateAgreement.generateSecret(algorithm);
    } else {
      return generateSecretKey(algorithm);
    }

  }

  /**
   * Generate a key that can be used for other cryptographic operations then key
   * agreement.
   * 
   * @param algorithm
   *          The requested algorithm for the secret key.
   * @return A new PKCS#11 secret key.
   * @exception IllegalStateException
   *              if this key agreement was not properly initialized.
   * @preconditions
   * @postconditions
   */
  protected SecretKey generateSecretKey(String algorithm) {
    if (!initialized) {
      throw new IllegalStateException("Key agreement not initialized!");
    }

    // Unlike generateSecret(), the generated template is sensitive, so the key value stays on the
    // token.
    Key key = deriveKey(algorithm, true);

    if (key instanceof iaik.pkcs.pkcs11.objects.SecretKey) {
      IAIKPKCS11SecretKey secretKey = IAIKPKCS11SecretKey.create(tokenManager, (iaik.pkcs.pkcs11.objects.SecretKey) key);
  
      // A session object lives only as long as its session. Ownership of the session therefore
      // passes to the returned key, and this instance takes a new session for the next phase.
      if (!key.getToken().getBooleanValue()) {
        secretKey.setSession(session);
        session = null;
        activateSession();
      }
    
      tokenManager.notifyKeyStores(); // a new key has been created on the token => notify key store users
    
      return secretKey;
    } else {
      // Releases the session before signalling the unexpected object type.
      closeSession();
      throw new IAIKPkcs11Exception("Expected a secret key, key derivation returned key: " + key);
    }
  }
  
  /**
   * perform the key derivation for the requested algorithm and return the key handle.
   * @param algorithm The algorithm of the derived key. if null return the entire key byte value
   * @param isSensitive whether a generated key template marks the derived key as sensitive
   * @return the (secret) key handle
   */
  Key deriveKey(String algorithm, boolean isSensitive) {
    Key secretKey = null;
    Mechanism mechanism = getMechanism();

    // A caller-supplied template wins; in that case algorithm and isSensitive are ignored.
    if (spec != null)
      secretKey = spec.getKeyTemplate();

    if (secretKey == null) { // no key template provided by the caller
      // so we generate a temporary secret key template from the spec/algorithm.
      iaik.pkcs.pkcs11.objects.SecretKey template = createKeyTemplate(algorithm);
      template.getSensitive().setBooleanValue(new Boolean(isSensitive));
      if (!isSensitive) {
        template.getExtractable().setBooleanValue(Boolean.TRUE);
      }
      // The generated template is always a private session object, never a token object.
      template.getToken().setBooleanValue(Boolean.FALSE);
      template.getPrivate().setBooleanValue(Boolean.TRUE);
      secretKey = template;
    }

    try {
      secretKey = session.deriveKey(mechanism, baseKeyObject, secretKey);
    } catch (TokenException ex) {
      // The session is disposed before rethrowing, so another derivation needs a fresh init.
      closeSession();
      throw new IAIKPkcs11Exception(ex.toString());
    }

    return secretKey;
  }

  /**
   * Get the Mechanism PKCS#11 key derivation mechanism to be used for this
   * KeyAgreement.
   * 
   * @return the PKCS#11 mechanism constant
   */
  protected abstract Mechanism getMechanism();
  
  /**
   * Get the length of the secret key value in bytes depending on the key
   * type.
   * 
   * @param peerKeyObject
   *          the key object the length depends on (the peer key object).
   * @return the number of bytes of the derived key or zero if unknown.
   */
  protected abstract int getKeyLength(Key peerKeyObject);
  
  /**
   * Create a key template for a secret key object depending on this key
   * agreement spec and the algorithm to be derived.
   * 
   * @param algorithm
   *          the algorithm of the derived key.
   * @return the secret key template.
   */
  iaik.pkcs.pkcs11.objects.SecretKey createKeyTemplate(String algorithm) {
    iaik.pkcs.pkcs11.objects.SecretKey template;

    // Names match case-insensitively and exactly. Null, empty and unknown names give a generic key
    // sized by getKeyLength of the peer key, which requires doPhase to have run first.
    if (algorithm == null || algorithm.equals("")) {
      GenericSecretKey genericKey = new GenericSecretKey();
      genericKey.getValueLen().setLongValue(new Long(getKeyLength(peerKey.getKeyObject())));
      template = genericKey;
    } else if (algorithm.equalsIgnoreCase("AES")) {
      AESSecretKey aesKey = new AESSecretKey();
      // Example: "aes" gives an AES template with a value length of 16 bytes (128 bits). DES,
      // DESede and IDEA get no length here.
      aesKey.getValueLen().setLongValue(new Long(16));
      template = aesKey;
    } else if (algorithm.equalsIgnoreCase("DESede")) {
      template = new DES3SecretKey();
    } else if (algorithm.equalsIgnoreCase("RC4")) {
      RC4SecretKey rc4Key = new RC4SecretKey();
      rc4Key.getValueLen().setLongValue(new Long(16));
      template = rc4Key;
    } else if (algorithm.equalsIgnoreCase("DES")) {
      template = new DESSecretKey();
    } else if (algorithm.equalsIgnoreCase("IDEA")) {
      template = new IDEASecretKey();
    } else if (algorithm.equalsIgnoreCase("RC2")) {
      RC2SecretKey rc2Key = new RC2SecretKey();
      rc2Key.getValueLen().setLongValue(new Long(16));
      template = rc2Key;
    } else if (algorithm.equalsIgnoreCase("RC5")) {
      RC5SecretKey rc5Key = new RC5SecretKey();
      rc5Key.getValueLen().setLongValue(new Long(16));
      template = rc5Key;
    } else if (algorithm.equalsIgnoreCase("BLOWFISH")) {
      BlowfishSecretKey blowfishKey = new BlowfishSecretKey();
      blowfishKey.getValueLen().setLongValue(new Long(16));
      template = blowfishKey;
    } else if (algorithm.equalsIgnoreCase("TWOFISH")) {
      TwofishSecretKey twofishKey = new TwofishSecretKey();
      twofishKey.getValueLen().setLongValue(new Long(16));
      template = twofishKey;
    } else if (algorithm.equalsIgnoreCase("CAST128") || algorithm.equalsIgnoreCase("CAST5")) {
      CAST128SecretKey cast128Key = new CAST128SecretKey();
      cast128Key.getValueLen().setLongValue(new Long(16));
      template = cast128Key;
    } else if (algorithm.equalsIgnoreCase("CAST3")) {
      CAST3SecretKey cast3Key = new CAST3SecretKey();
      // CAST3 and CAST use 8 bytes; the other variable-length types use 16.
      cast3Key.getValueLen().setLongValue(new Long(8));
      template = cast3Key;
    } else if (algorithm.equalsIgnoreCase("CAST")) {
      CASTSecretKey castKey = new CASTSecretKey();
      castKey.getValueLen().setLongValue(new Long(8));
      template = castKey;
    } else {
      GenericSecretKey genericKey = new GenericSecretKey();
      genericKey.getValueLen().setLongValue(new Long(getKeyLength(peerKey.getKeyObject())));
      template = genericKey;
    }

    return template;
  }
  
  protected void finalize() throws Throwable {
    // Disposes the session still held. Sessions handed to a derived key were set to null earlier,
    // so they are left alone.
    if (session != null)
      closeSession();

    super.finalize();
  }
}
