package iaik.pkcs.pkcs11.provider.macs;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.provider.DelegateProvider;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.PKCS11EngineClass;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Mac;
import javax.crypto.MacSpi;

/**
 * Base class of the MACs computed on a PKCS#11 token (sign init, update and final with the
 * mechanism from {@link #buildMechanism()}). A key that is not a key of this provider goes to the
 * delegate provider's Mac, if software delegation is enabled.
 */
public abstract class PKCS11Mac extends MacSpi implements PKCS11EngineClass {

  /**
   * The mechanism for a MAC of the default length.
   */
  protected Mechanism defaultMechanism;

  /**
   * The mechanism for a MAC of another length.
   */
  protected Mechanism generalMechanism;

  /**
   * The default MAC length.
   */
  protected int defaultMacLength;

  /**
   * The MAC spec given at init, or null.
   */
  protected PKCS11MacSpec macSpec;

  /**
   * The token manager of the key.
   */
  protected TokenManager tokenManager;

  /**
   * The session of the current operation, or null.
   */
  protected Session session;

  /**
   * The token key this MAC is initialized with.
   */
  protected IAIKPKCS11SecretKey key;

  /**
   * Whether a sign operation is active on the session.
   */
  protected boolean operationActive;

  /**
   * Whether the current key is handled by the delegate Mac.
   */
  protected boolean softwareDelegation;

  /**
   * The delegate Mac, created on first use.
   */
  protected Mac delegateMac;

  /**
   * The length of the last MAC computed on the token, or -1.
   */
  protected int lastMacLength = -1;

  /**
   * The mechanisms for isSupportedBy.
   */
  protected Mechanism[] mechanisms;

  /**
   * The mechanism features for isSupportedBy.
   */
  protected MechanismInfo[][] mechanismInfos;

  /**
   * Creates a MAC engine.
   *
   * @param defaultMechanism the mechanism for a MAC of the default length.
   * @param generalMechanism the mechanism for a MAC of another length (may be null).
   * @param defaultMacLength the default MAC length (-1 if the token decides).
   */
  protected PKCS11Mac(Mechanism defaultMechanism, Mechanism generalMechanism, int defaultMacLength) {
    this.defaultMechanism = defaultMechanism;
    this.generalMechanism = generalMechanism;
    this.defaultMacLength = defaultMacLength;
  }

  /**
   * @return the algorithm name, also used to get the delegate Mac.
   */
  protected abstract String getAlgorithmName();

  /**
   * Gets the MAC length to compute: the one of the MAC spec, else the default one.
   *
   * @return the MAC length.
   */
  protected int getMacSize() {
    return (macSpec != null) ? macSpec.macLength : defaultMacLength;
  }

  /**
   * Builds the mechanism for the token operation: the default mechanism for the default MAC
   * length, the general mechanism otherwise.
   *
   * @return the mechanism.
   */
  protected Mechanism buildMechanism() {
    if (generalMechanism == null || getMacSize() == defaultMacLength) {
      return (Mechanism) defaultMechanism.clone();
    }
    return (Mechanism) generalMechanism.clone();
  }

  /**
   * Takes the key and the parameters.
   *
   * @param key the token key.
   * @param params null or a PKCS11MacSpec.
   * @exception InvalidAlgorithmParameterException if params is of another type.
   */
  protected void initialize(Key key, AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
    this.key = (IAIKPKCS11SecretKey) key;
    this.tokenManager = this.key.getTokenManager();
    if (params == null || params instanceof PKCS11MacSpec) {
      this.macSpec = (PKCS11MacSpec) params;
    } else {
      this.macSpec = null;
      throw new InvalidAlgorithmParameterException("params must be null or a PKCS11MacSpec.");
    }
  }

  /**
   * @see PKCS11EngineClass#isSupportedBy(TokenManager)
   */
  public boolean isSupportedBy(TokenManager tokenManager) {
    if (mechanisms == null) {
      Mechanism mechanism = (Mechanism) defaultMechanism.clone();
      mechanism.setParameters(null);
      MechanismInfo info = new MechanismInfo();
      info.setSign(true);
      mechanisms = new Mechanism[] { mechanism };
      mechanismInfos = new MechanismInfo[][] { { info } };
    }
    try {
      return tokenManager.isMechanismFeatureSupported(mechanisms, mechanismInfos);
    } catch (TokenException ex) {
      return false;
    }
  }

  /**
   * @see MacSpi#engineInit(Key, AlgorithmParameterSpec)
   */
  protected void engineInit(Key key, AlgorithmParameterSpec params) throws InvalidKeyException,
      InvalidAlgorithmParameterException {
    if (key == null) {
      throw new InvalidKeyException("Argument \"key\" must not be null.");
    }
    if (session != null) {
      releaseSession();
    }
    if (key instanceof IAIKPKCS11Key) {
      if (!(key instanceof IAIKPKCS11SecretKey)) {
        throw new InvalidKeyException("The key must be a secret key.");
      }
      softwareDelegation = false;
      initialize(key, params);
      lastMacLength = -1;
      initOperation();
    } else {
      if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
        throw new InvalidKeyException("The current key is not a key of this provider, but software delegation is disabled.");
      }
      if (delegateMac == null) {
        initDelegateMac();
      }
      delegateMac.init(key, params);
      softwareDelegation = true;
    }
  }

  /**
   * Creates the delegate Mac.
   */
  protected void initDelegateMac() {
    DelegateProvider delegateProvider;
    if (tokenManager != null) {
      delegateProvider = tokenManager.getProvider().getDelegateProvider();
    } else {
      delegateProvider = IAIKPkcs11.getGlobalDelegateProvider();
    }
    String algorithm = getAlgorithmName();
    delegateMac = delegateProvider.getMac(algorithm);
    if (delegateMac == null) {
      throw new IAIKPkcs11Exception("Could not get delegate MAC engine for " + algorithm);
    }
  }

  /**
   * Gets an authorized session and starts the sign operation on the token.
   *
   * @exception InvalidKeyException if the token refuses the key or the mechanism.
   */
  protected void initOperation() throws InvalidKeyException {
    try {
      if (session == null) {
        session = tokenManager.getSession(false);
      }
      tokenManager.makeAuthorizedSession(session, null);
      session.signInit(buildMechanism(), key.getKeyObject());
      operationActive = true;
    } catch (TokenException ex) {
      releaseSession();
      throw new InvalidKeyException("Error initializing the PKCS#11 MAC: " + ex.toString());
    }
  }

  /**
   * Gives the session back to the token manager. An operation still active on it is ended first
   * (its result is dropped); if that fails, the session is closed instead.
   */
  protected void releaseSession() {
    if (session != null) {
      boolean clean = true;
      if (operationActive) {
        try {
          session.signFinal();
        } catch (TokenException ex) {
          clean = false;
        }
      }
      if (clean) {
        tokenManager.disposeSession(session);
      } else {
        tokenManager.closeSession(session);
      }
    }
    operationActive = false;
    session = null;
  }

  /**
   * Makes sure that a token operation is active.
   */
  protected void ensureOperation() {
    if (key == null) {
      throw new IllegalStateException("MAC not initialized.");
    }
    if (!operationActive) {
      try {
        initOperation();
      } catch (InvalidKeyException ex) {
        throw new IAIKPkcs11Exception("Could not reinitialize PKCS#11 MAC for next operation: " + ex.toString());
      }
    }
  }

  /**
   * @see MacSpi#engineGetMacLength()
   */
  protected int engineGetMacLength() {
    if (softwareDelegation) {
      return delegateMac.getMacLength();
    }
    if (getMacSize() > 0) {
      return getMacSize();
    }
    return (lastMacLength > 0) ? lastMacLength : 0;
  }

  /**
   * @see MacSpi#engineUpdate(byte)
   */
  protected void engineUpdate(byte input) {
    engineUpdate(new byte[] { input }, 0, 1);
  }

  /**
   * @see MacSpi#engineUpdate(byte[], int, int)
   */
  protected void engineUpdate(byte[] input, int offset, int len) {
    if (softwareDelegation) {
      if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
        throw new IAIKPkcs11Exception("The current key is not a key of this provider, but software delegation is disabled.");
      }
      delegateMac.update(input, offset, len);
      return;
    }
    if (len <= 0) {
      return;
    }
    ensureOperation();
    byte[] data = new byte[len];
    System.arraycopy(input, offset, data, 0, len);
    try {
      session.signUpdate(data);
    } catch (TokenException ex) {
      releaseSession();
      throw new IAIKPkcs11Exception("Error updating the PKCS#11 MAC: " + ex.toString());
    }
  }

  /**
   * @see MacSpi#engineDoFinal()
   */
  protected byte[] engineDoFinal() {
    if (softwareDelegation) {
      if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
        throw new IAIKPkcs11Exception("The current key is not a key of this provider, but software delegation is disabled.");
      }
      return delegateMac.doFinal();
    }
    ensureOperation();
    byte[] mac;
    try {
      mac = session.signFinal();
      operationActive = false;
    } catch (TokenException ex) {
      throw new IAIKPkcs11Exception("Error finishing the PKCS#11 MAC: " + ex.toString());
    } finally {
      releaseSession();
    }
    lastMacLength = mac.length;
    return mac;
  }

  /**
   * @see MacSpi#engineReset()
   */
  protected void engineReset() {
    if (softwareDelegation) {
      if (delegateMac != null) {
        delegateMac.reset();
      }
    } else if (session != null) {
      // ends the unfinished sign operation; the next update starts a new one
      releaseSession();
    }
  }

  /**
   * Gives a session still held back to the token manager.
   */
  protected void finalize() throws Throwable {
    if (session != null) {
      releaseSession();
    }
    super.finalize();
  }
}
