package iaik.pkcs.pkcs11.provider.keygenerators;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.parameters.Parameters;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.SecretKey;

/**
 * Base class for all PKCS#11 key derivation implementations.<br>
 * This class contains common things for all derivator classes.
 * 
 * 
 */
public abstract class PKCS11KeyDerivation extends PKCS11KeyGenerator {

  /**
   * The algorithm used for this derivation
   */
  protected Mechanism mechanism;

  /**
   * @see iaik.pkcs.pkcs11.provider.keygenerators.PKCS11KeyGenerator#getMechanismInfo()
   */
  protected MechanismInfo[][] getMechanismInfo() {
    // A derivation needs the token to allow derive for the mechanism, not generate as in the base
    // class. The array is built once and then cached.
    if (mechanismInfos == null) {
      MechanismInfo info = new MechanismInfo();
      info.setDerive(true);
      mechanismInfos = new MechanismInfo[][] { { info } };
    }
    return mechanismInfos;
  }

  /**
   * Generate a key.
   * 
   * @return An implementation specific key of a predetermined type.
   */
  protected SecretKey engineGenerateKey() {
    // Unlike the base generator, this falls back to no default init. A derivation cannot run
    // without the base key that only a derivation spec supplies.
    if (!initialized) {
      throw new IllegalStateException(
          "Key generator (derivator) not initialized!");
    }

    // The parameters are rebuilt from the current spec on every call and set on the mechanism
    // fixed at init. Subclasses may read them back after the derivation.
    mechanism.setParameters(getMechanismParameters());
    PKCS11KeyDerivationSpec keyDerivationSpec = (PKCS11KeyDerivationSpec) keyGenerationSpec;
    iaik.pkcs.pkcs11.objects.SecretKey baseKey = keyDerivationSpec
        .getBaseKey();
    iaik.pkcs.pkcs11.objects.SecretKey template = keyDerivationSpec
        .getKeyTemplate();

    iaik.pkcs.pkcs11.objects.SecretKey derivedKey = null;
    if (!loggedIn) {
      authenticate();
    }

    // On token failure the session is closed before the exception is wrapped, so the next call
    // opens and logs in to a fresh session.
    try {
      derivedKey = (iaik.pkcs.pkcs11.objects.SecretKey) session.deriveKey(
          mechanism, baseKey, template);
    } catch (TokenException ex) {
      closeSession();
      throw new IAIKPkcs11Exception(ex.toString());
    }

    IAIKPKCS11SecretKey key = IAIKPKCS11SecretKey.create(tokenManager,
        derivedKey);
    // Only a session object (token attribute false) gets the session attached to the key.
    // Persistent token objects do not.
    if (!derivedKey.getToken().getBooleanValue()) {
      key.setSession(this.session);
    }

    // closeSession also clears loggedIn, so every derivation authenticates again.
    closeSession();

    tokenManager.notifyKeyStores();
    return key;
  }

  /**
   * Generates a random secret key.
   * 
   * @param random
   * 
   *          This method is not supported.
   */
  protected void engineInit(final SecureRandom random) {
    throw new UnsupportedOperationException(
        "This method is not supported. Use engineInit(AlgorithmParameterSpec, SecureRandom) instead.");
  }

  /**
   * Generates a random secret key.
   * 
   * @param keysize
   *          dump parameter.
   * @param random
   *          dump parameter.
   * 
   *          This method is not supported.
   */
  protected void engineInit(final int keysize, final SecureRandom random) {
    throw new UnsupportedOperationException(
        "This method is not supported. Use engineInit(AlgorithmParameterSpec, SecureRandom) instead.");
  }

  /**
   * Generates a key, based on the given param spec.
   * 
   * @param params
   *          Parameter spec to use for key derivation
   * @param random
   *          dump parameter.
   */
  protected void engineInit(final AlgorithmParameterSpec params,
      final SecureRandom random) throws InvalidAlgorithmParameterException {
    // The mechanism is fixed once per init here and reused by every later engineGenerateKey call.
    if ((params != null) && (params instanceof PKCS11KeyDerivationSpec)) {
      this.mechanism = getMechanism();
      super.engineInit(params, random);
    } else {
      throw new InvalidAlgorithmParameterException(
          "params must be null or instance of PKCS11KeyDerivationSpec");
    }
  }

  /**
   * Gets this derivators mechanism parameters.
   * 
   * @return the initialized mechanism parameters.
   */
  protected Parameters getMechanismParameters() {
    // Null means no mechanism parameters. Subclasses override this to build parameters from their
    // own spec type.
    return null;
  }
}
