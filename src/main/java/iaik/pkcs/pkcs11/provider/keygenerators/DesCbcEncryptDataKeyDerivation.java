/*
 * Derives a secret key on a PKCS#11 token with the single DES CBC encrypt-data mechanism, while
 * PKCS11KeyDerivation opens the session, logs in and performs the derive. A
 * PKCS11DesCbcKeyDerivationSpec must be given to engineInit first, and the base class keeps it as
 * keyGenerationSpec. At each engineGenerateKey the IV and data from that spec become the mechanism
 * parameters.
 */
package iaik.pkcs.pkcs11.provider.keygenerators;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.parameters.DesCbcEncryptDataParameters;
import iaik.pkcs.pkcs11.parameters.Parameters;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

/**
 * This class implements the key derivation using DES CBC encryption with
 * derivation of the encryption keys.
 * 
 * 
 */
public class DesCbcEncryptDataKeyDerivation extends PKCS11KeyDerivation {

  /**
   * Create an instance of DesCbcEncryptDataKeyDerivation.
   * 
   */
  public DesCbcEncryptDataKeyDerivation() {
    super();
  }

  /**
   * @see PKCS11KeyDerivation#getMechanism()
   */
  protected Mechanism getMechanism() {
    // Fetched once per engineInit by the base class; getMechanisms uses a parameterless clone of
    // it for the support check.
    return Mechanism.get(PKCS11Constants.CKM_DES_CBC_ENCRYPT_DATA);
  }

  /**
   * @see PKCS11KeyDerivation#getMechanismParameters()
   */
  protected Parameters getMechanismParameters() {
    return new DesCbcEncryptDataParameters(
        ((PKCS11DesCbcKeyDerivationSpec) keyGenerationSpec).getIv(),
        ((PKCS11DesCbcKeyDerivationSpec) keyGenerationSpec).getData());
  }

  /**
   * @see PKCS11KeyGenerator#getAlgorithmName()
   */
  protected String getAlgorithmName() {
    return "DESDerivation/CBC";
  }

  /**
   * @see PKCS11KeyDerivation#engineInit(AlgorithmParameterSpec,SecureRandom)
   */
  protected void engineInit(final AlgorithmParameterSpec params,
      final SecureRandom random) throws InvalidAlgorithmParameterException {
    // Null and every other spec type throw here, before the base class stores the spec, so the
    // casts in getMechanismParameters stay valid.
    if ((params != null) && (params instanceof PKCS11DesCbcKeyDerivationSpec)) {
      super.engineInit(params, random);
    } else {
      throw new InvalidAlgorithmParameterException(
          "params must be null or instance of PKCS11DesCbcKeyDerivationSpec");
    }
  }

}
