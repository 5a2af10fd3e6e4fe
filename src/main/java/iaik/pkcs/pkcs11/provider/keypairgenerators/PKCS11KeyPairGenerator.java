/*
 * Adapts PKCS#11 token key-pair generation to the JCA KeyPairGeneratorSpi contract, leaving
 * mechanism, algorithm name, parameter checks and template shaping to subclasses. initialize
 * resolves a PKCS11KeyPairGenerationSpec, either given directly or built from the global key
 * handler. It records the token manager and opens a logged-in session. generateKeyPair builds the
 * templates, asks the session to generate the pair, wraps both handles as provider keys and then
 * disposes of the session. Each later call therefore logs in again.
 */
package iaik.pkcs.pkcs11.provider.keypairgenerators;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.PrivateKey;
import iaik.pkcs.pkcs11.objects.PublicKey;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.PKCS11EngineClass;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PrivateKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PublicKey;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

public abstract class PKCS11KeyPairGenerator extends KeyPairGeneratorSpi implements PKCS11EngineClass {
    /**
     * Token manager, session and spec are shared state: set by initialize and read by
     * generateKeyPair and the session helpers.
     */
    protected TokenManager tokenManager;
    protected Session session;
    protected PKCS11KeyPairGenerationSpec keyPairSpec;
    /**
     * loggedIn is true only between ensureLoggedIn and closeSession. It tells generateKeyPair
     * whether a new session is needed.
     */
    protected boolean initialized, loggedIn;
    protected Mechanism mechanisms[];
    protected MechanismInfo mechanismInfos[][];

    protected PKCS11KeyPairGenerator() {}


    protected abstract Mechanism getMechanism();
    /**
     * Lazily builds and caches a one-element array holding a parameterless clone of the subclass
     * mechanism. The clone keeps the shared instance from Mechanism.get unchanged.
     */
    protected Mechanism[] getMechanisms() {
        if(mechanisms == null) {
            Mechanism mech = (Mechanism) getMechanism().clone();
            mech.setParameters(null);
            mechanisms = new Mechanism[]{mech};
        }
        return mechanisms;
    }
    /**
     * Caches a single MechanismInfo whose only required feature is key-pair generation. It is
     * matched index by index with getMechanisms in isSupportedBy.
     */
    protected MechanismInfo[][] getMechanismInfos() {
        if(mechanismInfos == null) {
            MechanismInfo mi = new MechanismInfo();
            mi.setGenerateKeyPair(true);
            mechanismInfos = new MechanismInfo[][] {{mi}};
        }
        return mechanismInfos;
    }

    protected abstract String getAlgorithmName();

    /**
     * A TokenException while querying the token counts as unsupported rather than propagating.
     */
    public boolean isSupportedBy(TokenManager tokenManager) {
        try {
            return tokenManager.isMechanismFeatureSupported(getMechanisms(), getMechanismInfos());
        } catch (TokenException ex) {
            return false;
        }
    }

    /**
     * Asks the global key handler for a template keyed by algorithm name and key size, then reuses
     * the spec overload. A checked InvalidAlgorithmParameterException becomes the unchecked
     * InvalidParameterException this signature allows.
     */
    public void initialize(int keysize, SecureRandom random) {
        PKCS11KeyPairGenerationSpec genSpec = toKeyPairSpec(IAIKPkcs11.getGlobalKeyHandler().getKeyPairGeneratorTemplate(getAlgorithmName(), keysize));
        try {
            initialize(genSpec, null);
        } catch (InvalidAlgorithmParameterException ex) {
            throw new InvalidParameterException(ex.toString());
        }
    }
    /**
     * A ready PKCS11KeyPairGenerationSpec is used as is, after checkParams validates its embedded
     * algorithm parameters. Any other value, null included, is passed to the global key handler to
     * produce the templates.
     */
    public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
        if(params != null && params instanceof PKCS11KeyPairGenerationSpec) {
    		keyPairSpec = (PKCS11KeyPairGenerationSpec) params;
    		checkParams(keyPairSpec.getAlgorithmParameterSpec());
    	} else {
            keyPairSpec = toKeyPairSpec(IAIKPkcs11.getGlobalKeyHandler().getKeyPairGeneratorTemplate(getAlgorithmName(), params));
    	}

    	tokenManager = keyPairSpec.getTokenManager();

        // The session is opened and logged in here, so login failures surface at initialization as
        // IAIKPkcs11Exception.
        ensureLoggedIn();
        initialized = true;
    }
    public KeyPair generateKeyPair() {
        try {
            // Without an explicit initialize, the key-size path runs with -1 as the size.
            if(!initialized) {
                initialize(-1, null);
            }

            Mechanism mechanism = getMechanism();
            iaik.pkcs.pkcs11.objects.Object privateKeyTemplate = createPrivateKeyTemplate(keyPairSpec);
            iaik.pkcs.pkcs11.objects.Object publicKeyTemplate = createPublicKeyTemplate(keyPairSpec);


            iaik.pkcs.pkcs11.objects.KeyPair keyPair = null;
                // After an earlier generation closed its session, this reopens and logs in again.
                if(!loggedIn)
                    ensureLoggedIn();

                keyPair = session.generateKeyPair(mechanism, publicKeyTemplate, privateKeyTemplate);

            PrivateKey privKeyHandle = keyPair.getPrivateKey();
            PublicKey pubKeyHandle = keyPair.getPublicKey();


            IAIKPKCS11PrivateKey privKey = wrapPrivateKey(tokenManager, privKeyHandle);
            // Keys whose token attribute is false exist only within a session, so they keep a
            // reference to the generating session.
            if(!privKeyHandle.getToken().getBooleanValue())
            	privKey.setSession(session);
            IAIKPKCS11PublicKey pubKey = wrapPublicKey(tokenManager, pubKeyHandle);
            if(!pubKeyHandle.getToken().getBooleanValue())
            	pubKey.setSession(session);

            // The session is released after each successful generation. Key stores are then
            // notified that token contents changed.
            closeSession();
            tokenManager.notifyKeyStores();

            return new KeyPair(pubKey, privKey);
        } catch (TokenException ex) {
        	// On failure the session is still released before the TokenException is rethrown
        	// unchecked.
        	closeSession();
            throw new IAIKPkcs11Exception(ex.toString());
        }
    }


    /**
     * Default hooks pass the spec's templates through; subclasses override them to add algorithm
     * attributes.
     */
    protected iaik.pkcs.pkcs11.objects.Object createPrivateKeyTemplate(PKCS11KeyPairGenerationSpec genSpec) {
        return genSpec.getPrivateKeyTemplate();
    }
    protected iaik.pkcs.pkcs11.objects.Object createPublicKeyTemplate(PKCS11KeyPairGenerationSpec genSpec) {
        return genSpec.getPublicKeyTemplate();
    }
    protected IAIKPKCS11PrivateKey wrapPrivateKey(TokenManager tokenManager, PrivateKey privKeyHandle) {
        return IAIKPKCS11PrivateKey.create(tokenManager, privKeyHandle);
    }
    protected IAIKPKCS11PublicKey wrapPublicKey(TokenManager tokenManager, PublicKey pubKeyHandle) {
        return IAIKPKCS11PublicKey.create(tokenManager, pubKeyHandle);
    }
    /**
     * Reuses an existing session, otherwise takes one from the token manager, read-write if the
     * spec asks. It then logs in as SO or user with the spec's PIN, or authorizes anonymously with
     * no PIN.
     */
    protected void openSession() {
        try {
            if(session == null)
                session = tokenManager.getSession(keyPairSpec.isUseRwSession());

            if (keyPairSpec.isUseAnonymousRole() == false)
                tokenManager.login(session, keyPairSpec.isUseSORole(), keyPairSpec.getPin());
            else
                tokenManager.makeAuthorizedSession(session, null);
        } catch (TokenException ex) {
            throw new IAIKPkcs11Exception(ex.toString());
        }
    }
    protected void ensureLoggedIn() {
        openSession();
        loggedIn = true;
    }
    /**
     * Clears loggedIn first so the next generateKeyPair opens a new session, then disposes of the
     * session and drops the reference.
     */
    protected void closeSession() {
    	loggedIn = false;
        tokenManager.disposeSession(session);
        session = null;
    }

    /**
     * Requires a current provider instance. It wraps the handler's public and private templates in
     * a spec that uses the user role.
     */
    PKCS11KeyPairGenerationSpec toKeyPairSpec(iaik.pkcs.pkcs11.objects.KeyPair pair) {
        if (IAIKPkcs11.getCurrentProviderInstance() == null)
            throw new IAIKPkcs11Exception("No IAIKPkcs11 provider available.");


        return (PKCS11KeyPairGenerationSpec) new PKCS11KeyPairGenerationSpec(pair.getPublicKey(), pair.getPrivateKey())
                .setUseUserRole(true);
    }
    /**
     * Default rule: no algorithm parameters at all. Subclasses widen it to their own spec type.
     */
    protected void checkParams(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
		if(params != null)
			throw new InvalidAlgorithmParameterException("This key-pair generator does not accept parameters.");
	}

    /**
     * Disposes of a session still held when the generator is collected, for example after
     * initialize without generateKeyPair.
     */
    protected void finalize() throws Throwable {
		if (session!=null)
			tokenManager.disposeSession(session);
		super.finalize();
	}
}
