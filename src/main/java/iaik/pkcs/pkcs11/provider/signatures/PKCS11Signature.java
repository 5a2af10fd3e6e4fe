package iaik.pkcs.pkcs11.provider.signatures;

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
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PrivateKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PublicKey;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Base class for PKCS#11 signature implementations.
 * Subclasses have to implement the methods <code>getAlgorithmName</code>
 * and <code>getMechanism</code>.
 */

public abstract class PKCS11Signature extends SignatureSpi implements PKCS11EngineClass {

  /**
   * The session with the PKCS#11 token.
   */
  protected Session session;

  /**
   * The TokenManager instance.
   */
  protected TokenManager tokenManager;

  /**
   * The public key used to verify the signature.
   */
  protected IAIKPKCS11PublicKey publicKey;

  /**
   * The private key used to create the signature.
   */
  protected IAIKPKCS11PrivateKey privateKey;

  /**
   * The mode the signature engine is in: 1 for signing, 2 for verifying.
   */
  protected int mode;

  /**
   * True, if the key is initialized.
   */
  protected boolean keyInitialized;

  /**
   * True, if a PKCS#11 operation is active with respect to the
   * <code>session</code> field.
   */
  protected boolean operationActive;

  /**
   * True, if the current operation is run in software delegation mode.
   */
  protected boolean softwareDelegation;

  /**
   * The SignatureEngine for delegation.
   */
  protected Signature delegateSignature;

  /**
   * The mechanisms returned by <code>getMechanisms()</code>.
   */
  protected Mechanism[] mechanisms;

  /**
   * The mechanism infos returned by <code>getMechanismInfos()</code>.
   */
  protected MechanismInfo[][] mechanismInfos;

  /**
   * Protected contructor enforcing this class to be abstract.
   */
  protected PKCS11Signature() {
  }

  /**
   * Gets the PKCS#11 mechanisms used to realise this algorithm.
   * This method is used in <code>isSupportedBy()</code> to determine whether
   * both the key's module AND THE TOKEN support this algorithm.
   * @return The PKCS#11 mechanisms used to realise this algorithm
   */
  protected Mechanism[] getMechanisms() {
    // Computed once per instance and cached, so later calls return the same array.
    if (mechanisms == null) {
      // The parameters are cleared on a clone, so the object getMechanism returns is left as is
      // for signInit and verifyInit.
      Mechanism mechanism = (Mechanism) getMechanism().clone();
      mechanism.setParameters(null);
      mechanisms = new Mechanism[1];
      mechanisms[0] = mechanism;
    }

    return mechanisms;
  }

  /**
   * Tests if the PKCS#11 token the given modules has opened sessions to
   * supports this algorithm.
   * @return True if the PKCS#11 token the given modules has opened sessions to
   * supports this algorithm, false otherwise
   * @see iaik.pkcs.pkcs11.provider.PKCS11EngineClass#isSupportedBy
   */
  public boolean isSupportedBy(TokenManager tokenManager) {
    try {
      // Any token error during the check is reported as "not supported" instead of being thrown.
      return tokenManager.isMechanismFeatureSupported(getMechanisms(), getMechanismInfos());
    } catch (TokenException tokenException) {
      return false;
    }
  }

  /**
   * Gets the mechanism used for signing and verifying; override this method.
   * @return The mechanism.
   */
  protected abstract Mechanism getMechanism();

  /**
   * Gets the mechanism infos required for signing and verifying.
   * @return The mechanism infos.
   */
  protected MechanismInfo[][] getMechanismInfos() {
    if (mechanismInfos == null) {
      MechanismInfo signInfo = new MechanismInfo();
      signInfo.setSign(true);
      MechanismInfo verifyInfo = new MechanismInfo();
      verifyInfo.setVerify(true);
      // Row 0 matches the single entry of getMechanisms(); its two infos ask for the sign feature
      // and the verify feature.
      mechanismInfos = new MechanismInfo[1][2];
      mechanismInfos[0][0] = signInfo;
      mechanismInfos[0][1] = verifyInfo;
    }

    return mechanismInfos;
  }

  /**
   * Initializes the delegation signature engine.
   */
  protected void initDelegateSignature() {
    DelegateProvider delegateProvider;

    // Once a token key has set tokenManager, that manager's provider supplies the delegate; before
    // that the global delegate provider is used.
    if (tokenManager != null) {
      delegateProvider = tokenManager.getProvider().getDelegateProvider();
    } else {
      delegateProvider = IAIKPkcs11.getGlobalDelegateProvider();
    }

    String algorithm = getAlgorithmName();
    delegateSignature = delegateProvider.getSignature(algorithm);
    // A missing engine becomes an unchecked exception, so init callers get no InvalidKeyException
    // for this case.
    if (delegateSignature == null) {
      throw new IAIKPkcs11Exception("Could not get delegate signature engine for " + algorithm);
    }
  }

  /**
   * Gets the algorithm name. It is used to get the delegate signature engine
   * and to handle the keys.
   * @return The algorithm name.
   */
  protected abstract String getAlgorithmName();

  /**
   * Sets the verification key for this signature object.
   * @param publicKey The public key for verifying the signature.
   */
  protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
    // The global key handler may return a different key; the checks below use its result, not the
    // caller's key.
    publicKey = IAIKPkcs11.getGlobalKeyHandler().handleVerificationKey(getAlgorithmName(), publicKey);

    // Token keys run on the token; any other key is accepted only while software delegation is
    // enabled.
    if (publicKey instanceof IAIKPKCS11Key) {
      setVerifyKey(publicKey);
      // Cleared only after setVerifyKey returns; if that throws, the flag keeps its earlier value.
      softwareDelegation = false;
    } else {
      if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
        throw new InvalidKeyException("The current key is not a key of this provider, but software delegation is disabled.");
      }
      
      softwareDelegation = true;
      // The delegate engine is created once and reused by later sign and verify inits.
      if (delegateSignature == null) {
        initDelegateSignature();
      }
      delegateSignature.initVerify(publicKey);
    }
    
  }

  /**
   * Sets the verification key for this signature object.
   * @param publicKey The public key for verifying the signature.
   */
  protected void setVerifyKey(PublicKey publicKey) throws InvalidKeyException {
    if (!(publicKey instanceof IAIKPKCS11PublicKey)) {
      throw new InvalidKeyException("Public key must be of type iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PublicKey!");
    }

    this.publicKey = (IAIKPKCS11PublicKey) publicKey;
    // A session held from an earlier init goes back to its token manager first.
    if (session != null) {
      releaseSession();
    }
    this.tokenManager = this.publicKey.getTokenManager();
    // Mode must be set before initOperation, which picks verifyInit from it.
    mode = 2;

    // The token operation starts at init; keyInitialized is set only if this succeeds.
    initOperation();
    keyInitialized = true;
  }

  /**
   * Sets the signature key for this signature object.
   * @param privateKey The private key for creating the signature.
   */
  protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
    privateKey = IAIKPkcs11.getGlobalKeyHandler().handleSignatureKey(getAlgorithmName(), privateKey);

    if (privateKey instanceof IAIKPKCS11Key) {
      // As on the verify path, the flag is cleared only once setSignKey has returned.
      setSignKey(privateKey); softwareDelegation = false;
    } else {
      if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
        throw new InvalidKeyException("The current key is not a key of this provider, but software delegation is disabled.");
      }

      softwareDelegation = true;
      if (delegateSignature == null) {
        initDelegateSignature();
      }
      delegateSignature.initSign(privateKey);
    }
  }

  /**
   * Gets a session if none is held yet and makes sure it is authorized.
   */
  protected void ensureAuthorizedSession() {
    try {
      // A held session is reused; a new one is requested only when none is held.
      if (session == null) {
        session = tokenManager.getSession(false);
      }

      tokenManager.makeAuthorizedSession(session, null);
    }  catch (TokenException tokenException) {
      // Token errors become unchecked here, so initOperation's InvalidKeyException covers only
      // signInit and verifyInit failures.
      throw new IAIKPkcs11Exception(tokenException.toString());
    }
  }

  /**
   * Starts a sign or verify operation on the token, depending on the mode.
   */
  protected void initOperation() throws InvalidKeyException {
    ensureAuthorizedSession();

    try {
      // Any mode other than 1 starts a verify operation.
      if (mode == 1) {
        session.signInit(getMechanism(), privateKey.getKeyObject());
      } else {
        session.verifyInit(getMechanism(), publicKey.getKeyObject());
      }
      // Set only when the init call succeeds; update and finish re-run initOperation while this is
      // false.
      operationActive = true;
    } catch (TokenException tokenException) {
      throw new InvalidKeyException(tokenException.toString());
    }
  }  // initOperation()

  /**
   * Closes the session if an operation is active and resets the flag,
   * otherwise disposes the session.
   */
  protected void releaseSession() {
    // A session with an unfinished operation is closed; one without is passed to disposeSession.
    // Either way the field is cleared, so the next ensureAuthorizedSession gets a new session.
    if (operationActive) {
      operationActive = false;
      tokenManager.closeSession(session);
      session = null;
    } else {
      tokenManager.disposeSession(session);
      session = null;
    }
  }

  /**
   * Sets the signature key for this signature object.
   * @param privateKey The private key for creating the signature.
   */
  protected void setSignKey(PrivateKey privateKey) throws InvalidKeyException {
    if (!(privateKey instanceof IAIKPKCS11PrivateKey)) {
      throw new InvalidKeyException("Private key must be of type iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PrivateKey!");
    }

    this.privateKey = (IAIKPKCS11PrivateKey) privateKey;
    // A session held from an earlier init goes back to its token manager first.
    if (session != null) {
      releaseSession();
    }
    this.tokenManager = this.privateKey.getTokenManager();
    // Mode must be set before initOperation, which picks signInit from it.
    mode = 1;

    initOperation();
    keyInitialized = true;
  }

  /**
   * Updates the data to be signed or verified using the specified byte.
   * @param b - The byte to use for the update.
   */
  protected void engineUpdate(byte b) throws SignatureException {
    if (softwareDelegation) {
      // Delegation can be switched off globally after init, so every delegated call checks again
      // and then fails unchecked.
      if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
        throw new IAIKPkcs11Exception("The current key is not a key of this provider, but software delegation is disabled.");
      }

      delegateSignature.update(b);
    } else {
      updateByte(b);
    }
  }

  /**
   * Updates the data to be signed or verified using the specified byte.
   * @param b - The byte to use for the update.
   */
  protected void updateByte(byte b) throws SignatureException {
    if (!keyInitialized) {
      throw new SignatureException("Signature object not initialzed");
    }

    // A single byte goes through updateBytes to share its checks and its lazy re-init.
    final byte[] data = new byte[1];

    data[0] = b;
    updateBytes(data, 0, 1);
  }

  /**
   * Updates the data to be signed or verified using the specified byte array.
   * @param data - The array providing data for the update.
   * @param offset - Offset within the byte array from which to start.
   * @param len - Number of bytes within the array which should be used.
   */
  protected void engineUpdate(byte[] data, int offset, int len) throws SignatureException {
    if (softwareDelegation) {
      if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
        throw new IAIKPkcs11Exception("The current key is not a key of this provider, but software delegation is disabled.");
      }

      delegateSignature.update(data, offset, len);
    } else {
      updateBytes(data, offset, len);
    }
  }

  /**
   * Updates the data to be signed or verified using the specified byte array.
   * @param data - The array providing data for the update.
   * @param offset - Offset within the byte array from which to start.
   * @param len - Number of bytes within the array which should be used.
   */
  protected void updateBytes(byte[] data, int offset, int len) throws SignatureException {
    if (!keyInitialized) {
      throw new SignatureException("Signature object not initialzed");
    }

    // Example: offset 4 and len 8 on a 10-byte array give 12 > 10 and are rejected.
    if (offset + len > data.length) {
      throw new IllegalArgumentException("Arguments must satisfy ((offset + length) <= data.length).");
    }

    // A finished sign or verify releases the session and clears operationActive; the next update
    // starts a new token operation with the same key and mode.
    if (!operationActive) {
      try {
        initOperation();
      } catch (InvalidKeyException invalidKeyException) {
        releaseSession();
        throw new IAIKPkcs11Exception("Could not reinitialize PKCS#11 signature for next operation: " + invalidKeyException.toString());
      }
    }
    // The slice is copied because signUpdate and verifyUpdate take a whole array with no offset.
    final byte[] tmp = new byte[len];

    System.arraycopy(data, offset, tmp, 0, len);

    try {
      if (mode == 1) {
        session.signUpdate(tmp);
      } else if (mode == 2) {
        session.verifyUpdate(tmp);
      } else {
        throw new SignatureException("Signature object in undefined state");
      }
    } catch (TokenException tokenException) {
      // releaseSession also clears operationActive, so the next update starts a fresh operation.
      releaseSession();
      throw new SignatureException(tokenException.toString());
    }
  }

  /**
   * Finishes the signature creation operation.
   * @return The signature bytes.
   */
  protected byte[] engineSign() throws SignatureException {
    byte[] signature;

    if (softwareDelegation) {
      if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
        throw new IAIKPkcs11Exception("The current key is not a key of this provider, but software delegation is disabled.");
      }

      signature = delegateSignature.sign();
    } else {
      signature = finishSign();
    }

    return signature;
  }

  /**
   * Finishes the signature creation operation.
   * @return The signature bytes.
   */
  protected byte[] finishSign() throws SignatureException {
    byte[] signature;

    // Mode is checked first, so an engine never initialised reports the mode error.
    if (mode != 1) {
      throw new SignatureException("Signature object not in sign state");
    }
    if (!keyInitialized) {
      throw new SignatureException("Signature object not initialzed");
    }
    // Lets sign be called with no update at all, for example right after an earlier sign released
    // the session.
    if (!operationActive) {
      try {
        initOperation();
      } catch (InvalidKeyException invalidKeyException) {
        releaseSession();
        throw new IAIKPkcs11Exception("Could not reinitialize PKCS#11 signature for next operation: " + invalidKeyException.toString());
      }
    }
    try {
      signature = session.signFinal();
      // Cleared before release so the session is disposed; if signFinal throws, the flag stays set
      // and the session is closed instead.
      operationActive = false;
    } catch (TokenException tokenException) {
      throw new SignatureException(tokenException.toString());
    } finally {
      // Runs on success and on failure, so every sign ends with no session held.
      releaseSession();
    }

    return signature;
  }

  /**
   * Finishes the signature verification operation.
   * @param signature - The signature bytes to verify.
   * @return True if the signature is valid, false otherwise.
   */
  protected boolean engineVerify(byte[] signature) throws SignatureException {
    if (softwareDelegation) {
      if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
        throw new IAIKPkcs11Exception("The current key is not a key of this provider, but software delegation is disabled.");
      }

      return delegateSignature.verify(signature);
    } else {
      return finishVerify(signature);
    }
  }

  /**
   * Finishes the signature verification operation.
   * @param signature - The signature bytes to verify.
   * @return True if the signature is valid, false otherwise.
   */
  protected boolean finishVerify(byte[] signature) throws SignatureException {
    if (mode != 2) {
      throw new SignatureException("Signature object not in verify state");
    }
    if (!keyInitialized) {
      throw new SignatureException("Signature object not initialzed");
    }
    if (!operationActive) {
      try {
        initOperation();
      } catch (InvalidKeyException invalidKeyException) {
        releaseSession();
        throw new IAIKPkcs11Exception("Could not reinitialize PKCS#11 signature for next operation: " + invalidKeyException.toString());
      }
    }
    try {
        // A normal return means the token accepted the signature.
        session.verifyFinal(signature);
        operationActive = false;
        return true;
    } catch (PKCS11Exception pkcs11Exception) {
      if (pkcs11Exception.getErrorCode() == PKCS11Constants.CKR_SIGNATURE_INVALID) {
        // Only here and on success is the flag cleared, so releaseSession disposes the session; on
        // the other error paths it is closed.
        operationActive = false;
        return false;
      }
      
      throw new SignatureException(pkcs11Exception.toString());
    } catch (TokenException tokenException) {
      throw new SignatureException(tokenException.toString());
    } finally {
      // Verification always ends with the session released, whatever the result.
      releaseSession();
    }
  }

  /**
   * Engine method for setting parameters to be used for this object.
   * @param algorithmParameterSpec The parameter specification.
   */
  protected void engineSetParameter(AlgorithmParameterSpec algorithmParameterSpec)
      throws InvalidAlgorithmParameterException {
    if (softwareDelegation) {
      if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
        throw new IAIKPkcs11Exception("The current key is not a key of this provider, but software delegation is disabled.");
      }

      delegateSignature.setParameter(algorithmParameterSpec);
    } else {
      setParameterSpec(algorithmParameterSpec);
    }
  }

  /**
   * Engine method for setting a parameter to be used for this object.
   * @param algorithmParameterSpec The parameter specification.
   */
  protected void setParameterSpec(AlgorithmParameterSpec algorithmParameterSpec) {
    // Token-backed engines take no parameter spec unless a subclass overrides this.
    throw new UnsupportedOperationException("This method not supported by this class!");
  }

  /**
   * Engine method for setting a parameter to be used for this object.
   * @param param The name of the parameter.
   * @param value The parameter value.
   */
  protected void engineSetParameter(String param, Object value) {
    if (softwareDelegation) {
      if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
        throw new IAIKPkcs11Exception("The current key is not a key of this provider, but software delegation is disabled.");
      }

      delegateSignature.setParameter(param, value);
    } else {
      setParameterValue(param, value);
    }
  }

  /**
   * Engine method for setting a parameter to be used for this object.
   * @param param The name of the parameter.
   * @param value The parameter value.
   */
  protected void setParameterValue(String param, Object value) {
    throw new UnsupportedOperationException("Method not supported!");
  }

  /**
   * Engine method for retrieving parameters.
   * @param param The name of the parameter.
   */
  protected Object engineGetParameter(String param) {
    Object parameter;

    if (softwareDelegation) {
      if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
        throw new IAIKPkcs11Exception("The current key is not a key of this provider, but software delegation is disabled.");
      }

      parameter = delegateSignature.getParameter(param);
    } else {
      parameter = getParameterValue(param);
    }
    return parameter;
  }

  /**
   * Engine method for retrieving parameters.
   * @param param The name of the parameter.
   */
  protected Object getParameterValue(String param) {
    throw new UnsupportedOperationException("Method not supported!");
  }

  /**
   * Method called when object is garbage collected; releases a session
   * that is still held.
   */
  protected void finalize() throws Throwable {
    // Releases a session still held, for example when the engine is dropped between init and sign
    // or verify.
    if (session != null) {
      releaseSession();
    }

    super.finalize();
  }

}  // PKCS11Signature
