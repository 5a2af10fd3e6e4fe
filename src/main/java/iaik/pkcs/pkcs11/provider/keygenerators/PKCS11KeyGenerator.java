package iaik.pkcs.pkcs11.provider.keygenerators;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.PKCS11EngineClass;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * Class for all PKCS#11 implementations of the {@link javax.crypto.KeyGenerator} SPI.
 * 
 * 
 */
public abstract class PKCS11KeyGenerator extends KeyGeneratorSpi implements
    PKCS11EngineClass {

  /**
   * The token manager of the initialized token.
   */
  protected TokenManager tokenManager;

  /**
   * The session handle of the active session.
   */
  protected Session session;

  /**
   * The current key generation spec to generate keys with.
   */
  protected PKCS11KeyGenerationSpec keyGenerationSpec;

  /**
   * Flag to remember, if this generator is already initialized.
   */
  protected boolean initialized;

  /**
   * Flag to remember, if the user is logged in to the token.
   */
  protected boolean loggedIn;

  /**
   * Array with all mechanism this engine class can work with.
   */
  protected Mechanism[] mechanisms;

  /**
   * Array of arrays with the mechanism recommendations for this engine class.
   * This array has for each mechanism in the mechanisms array one array of
   * mechanism recommendations.
   */
  protected MechanismInfo[][] mechanismInfos;

  /**
   * Gets the array of mechanisms which can be supported by the provider.
   * <p>
   * This general implementation generates an array with the {@link #getMechanism()} method.
   * 
   * @return array with the mechanisms supported by this engine class.
   */
  protected Mechanism[] getMechanisms() {
    // A clone with its parameters cleared is cached. This way the support check looks at the
    // mechanism type only, not at parameters set for a derivation.
    if (mechanisms == null) {
      Mechanism mechanism = (Mechanism) getMechanism()
          .clone();
      mechanism.setParameters(null);
      mechanisms = new Mechanism[] { mechanism };
    }
    return mechanisms;
  }

  /**
   * Gets the array of mechanism recommendations which are mandatory for this
   * engine class to work. This array corresponds to the array gotten from
   * <code>getMechanisms()</code>. For each set of mechanisms in the
   * mechanisms array one set of mechanism recommendation exists.
   * <p>
   * This general implementation returns an array of arrays with one
   * recommendation that requires key generation.
   * 
   * @return array of arrays with mechanism recommendations for every mechanism
   *         in the mechanisms array.
   */
  protected MechanismInfo[][] getMechanismInfo() {
    // There is one recommendation array per mechanism. By default the token must allow key
    // generation, and the result is cached after the first call.
    if (mechanismInfos == null) {
      MechanismInfo info = new MechanismInfo();
      info.setGenerate(true);
      mechanismInfos = new MechanismInfo[][] { { info } };
    }
    return mechanismInfos;
  }

  /**
   * Checks if this engine is supported by the given token.
   * 
   * @param tokenManager
   *          The TokenManager with the token to check.
   * @return true if the token supports this engine, false otherwise.
   */
  public boolean isSupportedBy(final TokenManager tokenManager) {
    // A token that cannot be queried counts as unsupported instead of propagating an error.
    try {
      return tokenManager.isMechanismFeatureSupported(getMechanisms(),
          getMechanismInfo());
    } catch (TokenException ex) {
      // Something was wrong with the communication to the token.
      return false;
    }
  }

  /**
   * Generate a key.
   * 
   * @return An implementation specific key of a predetermined type.
   */
  protected SecretKey engineGenerateKey() {
    // Without an explicit init, the default template for this algorithm is used, through keysize
    // -1.
    if (!initialized) {
      engineInit(-1, null);
    }

    Mechanism mechanism = getMechanism();
    iaik.pkcs.pkcs11.objects.SecretKey template = keyGenerationSpec
        .getKeyTemplate();

    iaik.pkcs.pkcs11.objects.SecretKey genKey = null;
    // loggedIn is false after every closeSession, so each generation after the first logs in
    // again.
    if (!loggedIn) {
      authenticate();
    }

    // On failure the session is closed before the exception is wrapped, so the next attempt starts
    // with a new session.
    try {
      genKey = (iaik.pkcs.pkcs11.objects.SecretKey) session.generateKey(
          mechanism, template);
    } catch (TokenException ex) {
      closeSession();
      throw new IAIKPkcs11Exception(ex.toString());
    }

    IAIKPKCS11SecretKey key = IAIKPKCS11SecretKey.create(tokenManager, genKey);
    if (!genKey.getToken().getBooleanValue()) {
      // only set session for session object
      key.setSession(session);
    }
    // The generator always drops its own session reference here. A session key keeps the reference
    // set above.
    closeSession();

    // Key stores are notified only after the new key object exists on the token.
    tokenManager.notifyKeyStores();
    return key;
  }

  /**
   * Initializes this generator with the default key template. The
   * <code>random</code> argument is ignored, because of the PKCS#11 API.
   * 
   * @param random
   *          dump parameter.
   */
  protected void engineInit(final SecureRandom random) {
    // The random argument is passed along but never used. Keysize -1 asks the key handler for the
    // default template.
    engineInit(-1, random);
  }

  /**
   * Initializes this generator with the key template for the given key size.
   * The <code>random</code> argument is ignored, because of the PKCS#11 API.
   * 
   * @param keysize
   *          the key size used to get the key template.
   * @param random
   *          dump parameter.
   */
  protected void engineInit(final int keysize, final SecureRandom random) {
    // Templates come from the provider's global key handler, so without a provider instance there
    // is nothing to build a template from.
    if (IAIKPkcs11.getCurrentProviderInstance() == null) {
      throw new IAIKPkcs11Exception("No IAIKPkcs11 provider available.");
    }

    iaik.pkcs.pkcs11.objects.SecretKey keyTemplate = IAIKPkcs11
        .getGlobalKeyHandler()
        .getKeyGeneratorTemplate(getAlgorithmName(), keysize);

    // The default spec built from a template turns the user role off.
    AlgorithmParameterSpec pkcs11KeyGenSpec = (AlgorithmParameterSpec) new PKCS11KeyGenerationSpec(
        keyTemplate).setUseUserRole(false);

    try {
      // All init paths funnel into the spec-based init, so each one sets the token manager and
      // logs in the same way. The checked exception is wrapped because this override cannot
      // declare it.
      engineInit(pkcs11KeyGenSpec, null);
    } catch (InvalidAlgorithmParameterException ex) {
      throw new IAIKPkcs11Exception(ex.toString());
    }
  }

  /**
   * Initializes this generator with the given param spec.
   * 
   * @param paramSpec
   *          a PKCS11KeyGenerationSpec, or any other spec to get a key
   *          template for.
   * @param random
   *          dump parameter.
   */
  protected void engineInit(final AlgorithmParameterSpec paramSpec,
      final SecureRandom random) throws InvalidAlgorithmParameterException {
    // Null or a foreign spec is handed to the key handler to obtain a template. A
    // PKCS11KeyGenerationSpec is used as given.
    if ((paramSpec == null) || !(paramSpec instanceof PKCS11KeyGenerationSpec)) {
      // Spec is null or is not the correct instance.
      iaik.pkcs.pkcs11.objects.SecretKey keyTemplate = IAIKPkcs11
          .getGlobalKeyHandler()
          .getKeyGeneratorTemplate(getAlgorithmName(), paramSpec);
      keyGenerationSpec = (PKCS11KeyGenerationSpec) new PKCS11KeyGenerationSpec(
          keyTemplate).setUseUserRole(false);
    } else {
      // Spec is not null and in the correct instance format.
      keyGenerationSpec = (PKCS11KeyGenerationSpec) paramSpec;
    }
    // The token manager must be taken from the spec before authenticate, which uses it to open the
    // session and log in.
    this.tokenManager = keyGenerationSpec.getTokenManager();
    // Login happens already at init. engineGenerateKey logs in again only after closeSession has
    // cleared the flag.
    authenticate();

    initialized = true;
  }

  /**
   * Login into the token.
   * 
   */
  protected void login() {
    try {
      // An open session is reused. A new one is read-write only if the spec asks for it.
      if (session == null) {
        session = tokenManager.getSession(keyGenerationSpec
            .isUseRwSession());
      }
      // The anonymous role skips the PIN login and only authorizes the session. Otherwise the SO
      // or user logs in with the PIN from the spec.
      if (!keyGenerationSpec.isUseAnonymousRole()) {
        tokenManager.login(session, keyGenerationSpec.isUseSORole(),
            keyGenerationSpec.getPin());
      } else {
        tokenManager.makeAuthorizedSession(session, null);
      }
    } catch (TokenException ex) {
      throw new IAIKPkcs11Exception(ex.toString());
    }
  }

  /**
   * Authenticate to the token. This implementations simply logs in into the
   * token.
   * 
   */
  protected void authenticate() {
    login();
    // The flag is set only after login returns. A failed login throws and leaves it false.
    loggedIn = true;
  }

  /**
   * Close the session and cleaning up allocated stuff.
   * 
   */
  protected void closeSession() {
    // Clearing the flag and nulling the session make the next operation open a new session and log
    // in again.
    loggedIn = false;
    tokenManager.disposeSession(session);
    session = null;
  }

  /**
   * Gets the algorithm used by this generator.
   * 
   * @return The algorithm used by this generator.
   */
  protected abstract Mechanism getMechanism();

  /**
   * Gets the algorithm name used by this generator.
   * 
   * @return The algorithm name used by this generator.
   */
  protected abstract String getAlgorithmName();

  /**
   * Release key generator and clean up.
   */
  protected void finalize() {
    // Releases a session still held when the generator is dropped, for example after init without
    // any key being generated.
    if (session != null) {
      tokenManager.disposeSession(session);
    }
    try {
      super.finalize();
    } catch (Throwable ex) {

    }
  }
}
