package iaik.pkcs.pkcs11.provider.keyfactories;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.SessionInfo;
import iaik.pkcs.pkcs11.State;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.provider.DelegateProvider;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.PKCS11EngineClass;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;

/**
 * Abstract base class for secret key factory SPI implementations.
 */
public abstract class PKCS11SecretKeyFactory extends SecretKeyFactorySpi implements PKCS11EngineClass {

  /**
   * The related token manager.
   */
  protected TokenManager tokenManager;

  /**
   * The session currently holding this class' key objects.
   */
  protected Session session;

  /**
   * Active state of the SPI implementation.
   */
  protected  boolean active;

  /**
   * The key spec used for initialization.
   */
  protected  PKCS11KeySpec keySpec;

  /**
   * The delegate secret key factory.
   */
  protected javax.crypto.SecretKeyFactory delegateKeyFactory;

  /**
   * @see PKCS11EngineClass#isSupportedBy(TokenManager)
   */
  public boolean isSupportedBy(TokenManager tokenManager) {
    // Every token manager is accepted; this base class checks no token capability.
    return true;
  }

  /**
   * @see javax.crypto.SecretKeyFactorySpi#engineGenerateSecret(KeySpec)
   */
  protected SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException {
    // The global key handler may return the given spec or a replacement, and the branch below
    // depends on which.
    KeySpec cryptoKeySpec = 
        IAIKPkcs11.getGlobalKeyHandler().handleSecretKeyFactoryGenerateSecret(getMechanismName(), keySpec);     

    if (cryptoKeySpec instanceof PKCS11KeySpec) {
      // our handler has not replaced the original PKCS#11 spec => we can create a new key
      return createSecretKey(cryptoKeySpec);
    } else {
      // our handler has replaced the original PKCS#11 spec. We will therefore
      // use the delegate engine to create a new key.
      if (delegateKeyFactory == null) {
        // The delegate is created lazily on first use. If no token manager is set yet, it comes
        // from the global delegate provider.
        initDelegate();
      }
      return delegateKeyFactory.generateSecret(cryptoKeySpec);
    }
  }

  /**
   * @see javax.crypto.SecretKeyFactorySpi#engineGetKeySpec(javax.crypto.SecretKey,
   *      Class)
   */
  protected KeySpec engineGetKeySpec(SecretKey key, Class keySpec) throws InvalidKeySpecException {
    // Only keys of this provider are converted here. Any other key goes to the delegate factory.
    if (key instanceof IAIKPKCS11Key) {
      return getKeySpecFromKey(key, keySpec);
    } else {
      if (delegateKeyFactory == null) {
        initDelegate();
      }
      return delegateKeyFactory.getKeySpec(key, keySpec);
    }
  }

  /**
   * @see javax.crypto.SecretKeyFactorySpi#engineTranslateKey(javax.crypto.SecretKey)
   */
  protected SecretKey engineTranslateKey(SecretKey key) throws InvalidKeyException {
    // The handler may substitute the key before translation.
    SecretKey resultKey = 
        IAIKPkcs11.getGlobalKeyHandler().handleSecretKeyFactoryTranslateKey(getMechanismName(), key);     

    if (resultKey instanceof IAIKPKCS11Key) {
      // By default convertKey returns the key unchanged.
      return convertKey(resultKey);
    } else if (delegateKeyFactory == null) {
      initDelegate();
    }

    return delegateKeyFactory.translateKey(resultKey);
  }

  /**
   * Get the mechanism name used to generate keys.
   * 
   * @return The mechanism name.
   */
  protected abstract String getMechanismName();

  /**
   * Get the delegate algorithm name.
   * 
   * @return The delegate algorithm name.
   */
  protected abstract String getDelegateAlgorithmName();

  /**
   * Create a new secret key.
   * 
   * @param keySpec
   *          The {@link PKCS11KeySpec}.
   * @return The created secret key.
   */
  protected abstract SecretKey createSecretKey(KeySpec keySpec) throws InvalidKeySpecException;

  /**
   * Converts an <code>SecretKey</code> object into a transparent
   * <code>KeySpec</code> object for that key.
   * 
   * @param key
   *          The key.
   * @param keySpec
   *          The key spec class, that is, the desired return type.
   * @return The appropriate <code>KeySpec</code> object.
   */
  protected abstract KeySpec getKeySpecFromKey(SecretKey key, Class keySpec) throws InvalidKeySpecException;

  /**
   * @param key
   *          The source key.
   * @return The destination key.
   */
  protected SecretKey convertKey(SecretKey key) {
    return key;
  }

  /**
   * Create a new {@link SecretKey} representing the given key object.
   * 
   * @param keyObject
   *          The key object in the token.
   * @return The wrapped key object.
   */
  protected Key createKey(iaik.pkcs.pkcs11.objects.Object keyObject) throws InvalidKeySpecException {
    // This must run first: it sets tokenManager and session from keySpec, and it throws if keySpec
    // is not set.
    prepareSession();

    Key secretKey = null;

    iaik.pkcs.pkcs11.objects.Key basekey;
    try {
      basekey = (iaik.pkcs.pkcs11.objects.Key) session.createObject(keyObject);
    } catch (TokenException ex) {
      // The session is released on the failure path too, so it is not left open.
      releaseSession();
      throw new InvalidKeySpecException("The secret key could not be generated using the given key spec: " +
          ex.toString());
    }

    secretKey = IAIKPKCS11Key.create(tokenManager, basekey);
    // A key that is not a token object is bound to the session it was created in.
    if (!basekey.getToken().getBooleanValue()) {
      ((IAIKPKCS11Key) secretKey).setSession(session);
    }

    releaseSession();
    // Key stores are notified only after the new object exists on the token.
    tokenManager.notifyKeyStores();

    return secretKey;
  }

  /**
   * Ensure that the user is logged in according to the settings in the key spec.
   */
  protected void ensureLoggedIn() {
    if (keySpec != null) {
      tokenManager = keySpec.getTokenManager();
      try {
        // A session is reused only if it matches the spec. A missing session is opened with the
        // spec's read-write flag, and a non-matching one is logged in or authorized again.
        if (!isSessionMatching(session, keySpec)) {
          if (session == null) {
            session = tokenManager.getSession(keySpec.isUseRwSession());
          }

          if (!keySpec.isUseAnonymousRole()) {
            tokenManager.login(session, keySpec.isUseSORole(), keySpec.getPin());
          } else {
            tokenManager.makeAuthorizedSession(session, null);
          }
        }
      } catch (TokenException ex) {
        // Token errors become the unchecked IAIKPkcs11Exception, so callers see no checked
        // exception.
        throw new IAIKPkcs11Exception(ex.toString());
      }
    } else {
      throw new IAIKPkcs11Exception("Key factory is not initialized properly. The key spec is not set appropriately.");
    }
  }

  /**
   * Prepare the session by initiating it and login with the settings determined by the key spec.
   */
  protected void prepareSession() {
    ensureLoggedIn();

    // The flag is set only after login succeeded; a failure leaves it unchanged.
    active = true;
  }

  /**
   * Release the current session by destroying it.
   */
  protected void releaseSession() {
    active = false;

    tokenManager.disposeSession(session);
    // Clearing the field makes the next prepareSession obtain a new session.
    this.session = null;
  }

  /**
   * Initialize the delegate secret key factory.
   */
  protected void initDelegate() {
    DelegateProvider delegateProvider;

    // tokenManager is set only by ensureLoggedIn, so before any key spec was used the global
    // provider applies.
    if (tokenManager != null) {
      delegateProvider = tokenManager.getProvider().getDelegateProvider();
    } else {

      delegateProvider = IAIKPkcs11.getGlobalDelegateProvider();
    }

    String delegateAlgorithmName = getDelegateAlgorithmName();
    this.delegateKeyFactory = delegateProvider.getSecretKeyFactory(delegateAlgorithmName);

    // A delegate provider without this algorithm ends in an unchecked exception.
    if (delegateKeyFactory == null) {
      throw new IAIKPkcs11Exception("Could not get delegate secret key factory engine for " + delegateAlgorithmName);
    }
  }

  /**
   * Check if the given session has all the settings according to the given key spec and to the actually present state of the related token.
   * 
   * @param session
   *          The session.
   * @param keySpec
   *          The key spec.
   * @return <code>true</code> - the session is up to the given values.
   */
  protected boolean isSessionMatching(Session session, PKCS11KeySpec keySpec) throws TokenException {
    boolean matches = false;
    // A null session or spec never matches.
    if (session != null && keySpec != null) {
      SessionInfo sessionInfo = session.getSessionInfo();
      Token token = session.getToken();

      State state = sessionInfo.getState();
      // Only the two user-function states count as a user session; public and SO states do not.
      boolean userSession = state.equals(State.RO_USER_FUNCTIONS) || state.equals(State.RW_USER_FUNCTIONS);
      // The session must belong to the manager's token. Its read-write flag must be the opposite
      // of isUseROSession, and its user state must equal isUseUserSession.
      matches =
          token.equals(tokenManager.getToken()) &&
              (sessionInfo.isRwSession() != keySpec.isUseROSession()) &&
              (userSession == keySpec.isUseUserSession());
    }

    return matches;
  }

  /**
   * @see Object#finalize()
   */
  @Override
  protected void finalize() throws Throwable {
    // This disposes a session still held, for example when releaseSession never ran.
    if (session != null) {
      tokenManager.disposeSession(session);
    }

    super.finalize();
  }
}
