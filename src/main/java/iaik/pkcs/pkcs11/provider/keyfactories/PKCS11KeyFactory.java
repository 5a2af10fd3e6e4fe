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
import java.security.KeyFactory;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

/**
 * Abstract superclass of all PKCS#11 key factories.
 */
public abstract class PKCS11KeyFactory extends KeyFactorySpi implements PKCS11EngineClass {

    /** The PKCS#8 version number. */
    public static final int PKCS8_VERSION = 0;

    /**
     * The token manager to use for the PKCS11KeyFactory engine.
     */
    protected iaik.pkcs.pkcs11.provider.TokenManager tokenManager;

    /**
     * The session to use for the PKCS11KeyFactory engine.
     */
    protected Session session;

    /**
     * Flag indicating whether the initialization operation was done properly, i.e.
     * the session field is set appropriately and the login is performed.
     */
    protected boolean initialized;

    /**
     * The key spec set for the current key creation.
     */
    protected PKCS11KeySpec keySpec;

    /** The delegate key factory to use for generic
     * keys or key operations.
     */
    protected KeyFactory delegateKeyFactory;

    /**
     * Check if this factory is supported by the given TokenManager.
     * @param tokenManager the TokenManager to check.
     * @return <code>true</code> if this factory is supported.
     */
    public boolean isSupportedBy(TokenManager tokenManager) {
        // The base class accepts every token manager. Overriding classes can narrow this.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException
    {
        // The global key handler may replace the spec. Only a PKCS11KeySpec result becomes a token
        // object; anything else goes to the delegate factory.
        KeySpec providerKeySpec = IAIKPkcs11.getGlobalKeyHandler().handleKeyFactoryGeneratePublic(
            getKeyTypeName(), keySpec);
        PublicKey key;
        if (providerKeySpec instanceof PKCS11KeySpec) {
            key = createPublicKey(providerKeySpec);
        } else {
            // we cannot handle this
            if (delegateKeyFactory == null) {
                // The delegate is created on first need and then reused.
                initDelegateKeyFactory();
            }
            key = delegateKeyFactory.generatePublic(providerKeySpec);
        }
        return key;
    }

    /**
     * {@inheritDoc}
     */
    protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
        KeySpec providerKeySpec = IAIKPkcs11.getGlobalKeyHandler().
                handleKeyFactoryGeneratePrivate(getKeyTypeName(), keySpec);
        PrivateKey key;
        if (providerKeySpec instanceof PKCS11KeySpec) {
            key = createPrivateKey(providerKeySpec);
        } else {
            // we cannot handle this
            if (delegateKeyFactory == null) {
                initDelegateKeyFactory();
            }
            key = delegateKeyFactory.generatePrivate(providerKeySpec);
        }
        return key;
    }

    /**
     * {@inheritDoc}
     */
    protected java.security.spec.KeySpec engineGetKeySpec(Key key, Class keySpec) throws InvalidKeySpecException {
        java.security.spec.KeySpec result;
        // Unlike generation, this step does not go through the global key handler. Only provider
        // keys are converted by this factory.
        if (key instanceof IAIKPKCS11Key) {
            result = convertToKeySpec(key, keySpec);
        } else {
            // not a PKCS#11 key, let the delegate handle it
            if (delegateKeyFactory == null) {
                initDelegateKeyFactory();
            }
            result = delegateKeyFactory.getKeySpec(key, keySpec);
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    protected Key engineTranslateKey(Key key) throws InvalidKeyException {
        Key result;
        Key providerKey =
            IAIKPkcs11.getGlobalKeyHandler().handleKeyFactoryTranslateKey(
                getKeyTypeName(), key);
        if (providerKey instanceof IAIKPKCS11Key) {
            // By default toProviderKey returns the key unchanged.
            result = toProviderKey(providerKey);
        } else {
            // not a PKCS#11 key, let the delegate handle it
            if (delegateKeyFactory == null) {
                initDelegateKeyFactory();
            }
            result = delegateKeyFactory.translateKey(providerKey);
        }
        return result;
    }

    /**
     * Return the name of the supported algorithm, used to get the delegate key factory.
     *
     * @return the name of the supported algorithm, e.g. "RSA".
     */
    protected abstract String getAlgorithmName();

    /**
     * Return the key type name of the keys handled by this factory, as passed
     * to the global key handler.
     *
     * @return the name of the key type.
     */
    protected abstract String getKeyTypeName();

    /**
     * Create a public key object.
     *
     * @param keySpec the PKCS#11 specific key spec.
     * @return the public key.
     */
    protected abstract PublicKey createPublicKey(KeySpec keySpec) throws InvalidKeySpecException;

    /**
     * Create a private key object.
     *
     * @param keySpec the PKCS#11 specific key spec.
     * @return the private key.
     */
    protected abstract PrivateKey createPrivateKey(KeySpec keySpec) throws InvalidKeySpecException;

    /**
     * Login into the session, if necessary.
     */
    protected void loginSession() {
        // A spec must have been stored by createPublicKey or createPrivateKey first.
        if (keySpec == null) {
            throw new IAIKPkcs11Exception("Key factory is not initialized properly." +
                    " The key spec is not set appropriately.");
        }
        // The token manager follows the spec of each call. It also decides which delegate provider
        // initDelegateKeyFactory picks.
        TokenManager previousTokenManager = tokenManager;
        tokenManager = keySpec.getTokenManager();
        try {
            // check if the session we got was opened for alternative
            // settings
            if (!isSessionCompatible(this.session, keySpec)) {
                // A compatible session is used without logging in again. An incompatible session
                // that is already held goes back to the token manager it came from, and a new
                // session is opened for the spec.
                if (this.session != null) {
                    previousTokenManager.disposeSession(this.session);
                }
                this.session = tokenManager.getSession(keySpec.isUseRwSession());
                if (!keySpec.isUseAnonymousRole()) {
                    tokenManager.login(this.session, keySpec.isUseSORole(), keySpec.getPin());
                } else {
                    // The anonymous role passes no PIN.
                    tokenManager.makeAuthorizedSession(this.session, null);
                }
            }
        } catch (TokenException ex) {
            // Token errors surface as the unchecked IAIKPkcs11Exception; the session is given back.
            releaseSession();
            throw new IAIKPkcs11Exception(ex.toString());
        }
    }

    /**
     * Initialize the session, i.e. log in and set the initialized flag.
     */
    protected void initializeSession() {
        loginSession();
        // The flag is set only after the login returned without an exception.
        initialized = true;
    }

    /**
     * End the session, i.e. release it, clear the initialized flag and de-reference
     * the session.
     */
    protected void releaseSession() {
        initialized = false;
        // The field is nulled after disposal so finalize does not dispose the same session a
        // second time.
        tokenManager.disposeSession(session);
        session = null;
    }

    /**
     * Initialize the delegate key factory.
     */
    protected void initDelegateKeyFactory() {
        DelegateProvider delegateProvider;
        // tokenManager is set only once loginSession has run. Before that, the global delegate
        // provider is used.
        if (tokenManager != null) {
            delegateProvider = tokenManager.getProvider().getDelegateProvider();
        } else {
            delegateProvider = IAIKPkcs11.getGlobalDelegateProvider();
        }
        String algorithmName = getAlgorithmName();
        this.delegateKeyFactory =
            delegateProvider.getKeyFactory(algorithmName);
        // A missing delegate is an unchecked error, not an InvalidKeySpecException.
        if (this.delegateKeyFactory == null) {
            throw new IAIKPkcs11Exception("Could not get delegate key"
                    + " factory engine for " + algorithmName);
        }
    }

    /**
     * Check if a possibly given session is compatible with the given key spec.
     *
     * @param session the session to check.
     * @param keySpec the key spec to check.
     * @return <code>true</code> if we may use the given session, i.e. is has the appropriate
     * state and the same token.
     */
    protected boolean isSessionCompatible(Session session, PKCS11KeySpec keySpec) throws TokenException {
        boolean result = false;
        // A null session or a null spec counts as incompatible, which leads loginSession to open
        // or log in a session.
        if ((session != null) && (keySpec != null)) {
            SessionInfo info = session.getSessionInfo();
            Token token = session.getToken();
            State state = info.getState();
            boolean isUserState = state.equals(State.RO_USER_FUNCTIONS) || state.equals(State.RW_USER_FUNCTIONS);
            // Compatible means three things: the same token as the manager's, a read/write flag
            // opposite to the spec's read-only wish, and a user-logged-in state matching the
            // spec's user-session wish.
            result = token.equals(tokenManager.getToken()) &&
                ((info.isRwSession() != keySpec.isUseROSession()) &&
                        (isUserState == keySpec.isUseUserSession()));
        }
        return result;
    }

    /**
     * Create a PKCS#11 object and a Java key from the given PKCS#11 object template.
     *
     * @param objectTemplate the PKCS#11 object template to use.
     * @return the Java key generated.
     */
    protected Key createKeyFromObject(iaik.pkcs.pkcs11.objects.Object objectTemplate) throws InvalidKeySpecException {
        // This logs in first. Both the failure path and the success path below release the
        // session; on failure it is released before the exception is thrown.
        initializeSession();
        Key key;
        iaik.pkcs.pkcs11.objects.Key keyObject = null;
        try {
            keyObject = (iaik.pkcs.pkcs11.objects.Key) session.createObject(objectTemplate);
        } catch (TokenException ex) {
            releaseSession();
            throw new InvalidKeySpecException("Key could not be generated using the given key spec: " +
                ex.toString());
        }
        key = IAIKPKCS11Key.create(tokenManager, keyObject);
        // session objects stay bound to the session they were created in
        if (!keyObject.getToken().getBooleanValue()) {
            ((IAIKPKCS11Key)key).setSession(session);
        }
        releaseSession();
        // Key stores are notified only after the object exists and the session has been released.
        tokenManager.notifyKeyStores();
        return key;
    }

    /**
     * Convert the given key to a key spec.
     *
     * @param key the key to convert.
     * @param keySpecClass the key spec class to convert to.
     * @return the encoded key spec.
     */
    protected abstract java.security.spec.KeySpec convertToKeySpec(Key key, Class keySpecClass) throws InvalidKeySpecException;

    /**
     * Convert the given key to its provider specific form. By default, the key
     * is returned unchanged.
     *
     * @param key the key to convert to the desired provider key type.
     * @return the key of desired type.
     */
    protected Key toProviderKey(Key key) {
        return key;
    }

    /**
     * Dispose the session, if any.
     */
    protected void finalize() throws Throwable {
        // This is the last chance to return a session when releaseSession was never reached.
        if (session != null) {
            tokenManager.disposeSession(session);
        }
        super.finalize();
    }
}
