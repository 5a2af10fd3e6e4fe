/*
 * Computes message digests on a PKCS#11 token session, or in software through a delegate provider
 * when the token lacks the mechanism and software delegation is enabled. Setup is lazy: the first
 * update, digest or reset calls initialize(), which checks token support with isSupportedBy and
 * either starts a token digest or creates the delegate digest. The delegated flag then picks the
 * path for every later call. On the token path, startDigest opens an operation on an authorized
 * session, digestActive records that it is open, and releaseSession finishes it and returns the
 * session to the token manager.
 */
package iaik.pkcs.pkcs11.provider.hashes;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.provider.DelegateProvider;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.PKCS11EngineClass;
import iaik.pkcs.pkcs11.provider.TokenManager;

import java.security.MessageDigest;

/**
 * Base class for hash engines of this provider.
 *
 */

public abstract class PKCS11Hash extends MessageDigest implements PKCS11EngineClass {

  /**
   * Set from the provider by initialize(), unless setTokenManager() has set it before.
   */
  protected TokenManager tokenManager;

  /**
   * Session of the current token operation; it is null after releaseSession, and ensureSession
   * obtains a new one.
   */
  protected Session session;

  /**
   * Length reported on the token path; when delegated is true the delegate reports its own length.
   */
  protected int hashValueLength;

  /**
   * Passed unchanged to digestInit; getMechanisms uses a copy without parameters.
   */
  protected Mechanism mechanism;

  protected Mechanism[] mechanisms;

  protected MechanismInfo[][] mechanismInfos;

  /**
   * Set only at the end of a successful initialize(), so if initialization throws, the next engine
   * call tries again.
   */
  protected boolean initialized;

  /**
   * True from digestInit until digestFinal; releaseSession uses it to close an open operation
   * before it hands the session back.
   */
  protected boolean digestActive;

  protected boolean delegated;

  protected MessageDigest delegateDigest;

  /**
   * Nothing touches the token here; the session and the choice of path wait for the first engine
   * call.
   */
  protected PKCS11Hash(String name, int hashLength, Mechanism mech) {
    super(name);
    if (hashLength < 0) {
      throw new NullPointerException(
          "Argument \"hashValueLength\" must be >= 0.");
    }
    if (mech == null) {
      throw new NullPointerException("Argument \"mechanism\" must not be null.");
    }
    this.hashValueLength = hashLength;
    this.mechanism = mech;
  }

  protected int engineGetDigestLength() {
    return delegated ? delegateDigest.getDigestLength() : hashValueLength;
  }

  protected void engineUpdate(byte input) {
    if (!initialized) {
      initialize();
    }
    if (delegated) {
      delegateDigest.update(input);
    } else {
      // engineDigest closes the operation, so the first update after a digest starts a new one.
      if (!digestActive) {
        try {
          startDigest();
        } catch (TokenException ex) {
          throw new IAIKPkcs11Exception(
              "Could not reinitialize PKCS#11 hash for next operation: "
                  + ex.toString());
        }
      }
      // The session takes whole arrays only, so the single byte is wrapped in a one-element array.
      byte[] inputArray = new byte[1];
      inputArray[0] = input;
      try {
        session.digestUpdate(inputArray);
      } catch (TokenException ex) {
        // an error occurred, we have to allocate a new session
        releaseSession();
        throw new IAIKPkcs11Exception("Error updating digest: " + ex);
      }
    }
  }

  protected void engineUpdate(byte[] data, int offset, int length) {
    if (data == null) {
      throw new NullPointerException("Argument \"data\" must not be null.");
    }
    // For example, offset 2 and length 3 on a 4-byte array give 5 > 4, which is rejected.
    if ((offset + length) > data.length) {
      throw new IllegalArgumentException(
          "Arguments must satisfy ((offset + length) <= data.length).");
    }
    if (!initialized) {
      initialize();
    }
    if (delegated) {
      delegateDigest.update(data, offset, length);
    } else {
      if (!digestActive) {
        try {
          startDigest();
        } catch (TokenException ex) {
          throw new IAIKPkcs11Exception(
              "Could not reinitialize PKCS#11 hash for next operation: "
                  + ex.toString());
        }
      }
      byte[] newData = null;
      // A whole array is passed as it is; a slice is copied first, e.g. offset 1 and length 2 on a
      // 4-byte array copies bytes 1 and 2.
      if ((offset == 0) && (length == data.length)) {
        newData = data;
      } else {
        newData = new byte[length];
        System.arraycopy(data, offset, newData, 0, length);
      }
      try {
        session.digestUpdate(newData);
      } catch (TokenException ex) {
        // an error occurred, we have to allocate a new session
        releaseSession();
        throw new IAIKPkcs11Exception("Error updating digest: " + ex);
      }
    }
  }

  protected byte[] engineDigest() {
    byte[] hashValue = null;
    if (!initialized) {
      initialize();
    }
    if (delegated) {
      hashValue = delegateDigest.digest();
    } else {
      try {
        // If no data came in since the last digest, a new operation is started, so digestFinal
        // returns the hash of empty input.
        if (!digestActive) {
          startDigest();
        }
        hashValue = session.digestFinal();
        digestActive = false;
      } catch (TokenException ex) {
        throw new IAIKPkcs11Exception("Error updating digest: " + ex);
      } finally {
        // The session is released on success and on failure; after success digestActive is already
        // false, so releaseSession does not call digestFinal again.
        releaseSession();
      }
    }
    return hashValue;
  }

  protected void engineReset() {
    if (delegated) {
      if (!initialized) {
        initialize();
      }
      delegateDigest.reset();
    } else {
      // A first reset only initializes, which already starts a digest; later resets drop the
      // session with its open operation and start over on a new one.
      if (!initialized) {
        initialize();
      } else {
        releaseSession();
        try {
          startDigest();
        } catch (TokenException ex) {
          throw new IAIKPkcs11Exception(
              "Error initializing the PKCS#11 digest: " + ex.toString());
        }
      }
    }
  }

  protected Mechanism[] getMechanisms() {
    // Cached one-element array holding a clone without parameters, so the support check ignores
    // parameters and the used mechanism keeps its own.
    if (mechanisms == null) {
      Mechanism mech = (Mechanism) this.mechanism.clone();
      mech.setParameters(null);
      mechanisms = new Mechanism[1];
      mechanisms[0] = mech;
    }
    return mechanisms;
  }

  public Mechanism getUsedMechanism() {
    return mechanism;
  }

  protected MechanismInfo[][] getMechanismInfos() {
    // Requires one mechanism info with only the digest flag set, matching the single mechanism of
    // getMechanisms.
    if (mechanismInfos == null) {
      MechanismInfo mechInfo = new MechanismInfo();
      mechInfo.setDigest(true);
      mechanismInfos = new MechanismInfo[1][1];
      mechanismInfos[0][0] = mechInfo;
    }
    return mechanismInfos;
  }

  public boolean isSupportedBy(TokenManager tokenManager) {
    boolean supported = true;
    try {
      supported = tokenManager.isMechanismFeatureSupported(getMechanisms(),
          getMechanismInfos());
    } catch (TokenException ex) {
      supported = false;
    }
    return supported;
  }

  public TokenManager getTokenManager() {
    return tokenManager;
  }

  /***************************************************************************
   * The next methods are rather internal.
   **************************************************************************/

  protected void initialize() {
    if (tokenManager == null) {
      // A manager set by setTokenManager is kept; otherwise the provider's manager is used.
      tokenManager = ((IAIKPkcs11)getProvider()).getTokenManager();
    }

    try {
      if (isSupportedBy(tokenManager)) {
        startDigest();
        delegated = false;
      } else {
        if (IAIKPkcs11.isEnableSoftwareDelegation()) {
          initDelegate();
          delegated = true;
        } else {
          throw new IAIKPkcs11Exception(
              "Software delegation is disabled " +
                  "and the current token does not support: " +
                  mechanism.toString());
        }
      }
    } catch (TokenException ex) {
      throw new IAIKPkcs11Exception("Error initializing the PKCS#11 digest: " +
          ex.toString());
    }
    initialized = true;
  }

  /**
   * Creates session if necessary and authorizes it.
   */
  protected void ensureSession() throws TokenException {
    if (session == null) {
      session = tokenManager.getSession(false);
    }
    // Authorization is requested on every call, also for a session that is reused.
    tokenManager.makeAuthorizedSession(session, null);
  }

  protected void startDigest() throws TokenException {
    ensureSession();
    session.digestInit(mechanism);
    digestActive = true;
  }

  protected void releaseSession() {
    // An open operation is finished and its result dropped, with errors ignored, so the session
    // goes back without a pending digest.
    if (digestActive) {
      try {
        session.digestFinal();
      } catch (TokenException ex) {
      }
    }
    digestActive = false;
    tokenManager.disposeSession(session);
    session = null;
  }

  protected void initDelegate() {
    DelegateProvider dp;
    // The provider's own delegate provider is preferred; the global one is used only when no token
    // manager is set.
    if (tokenManager != null) {
      dp = tokenManager.getProvider().getDelegateProvider();
    } else {
      dp = IAIKPkcs11.getGlobalDelegateProvider();
    }
    String algorithm = getAlgorithm();
    delegateDigest = dp.getMessageDigest(algorithm);
    if (delegateDigest == null) {
      throw new IAIKPkcs11Exception(
          "Could not get delegate message digest engine for " +
              algorithm);
    }
  }

  public void setTokenManager(TokenManager tokenManager) {
    if (tokenManager == null) {
      throw new NullPointerException(
          "Argument \"tokenManager\" must not be null.");
    }
    this.tokenManager = tokenManager;
    // Initializing at once checks support against this manager; after initialization the call only
    // replaces the manager and keeps the current path and session.
    if (!initialized) {
      initialize();
    }
  }

  protected void finalize() throws Throwable {
    if (session != null) {
      releaseSession();
    }
    super.finalize();
  }

}
