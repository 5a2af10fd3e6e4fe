/*
 * Derives a secret key on a PKCS#11 token with the AES CBC encrypt-data mechanism, while
 * PKCS11KeyDerivation handles the session, the login and the derive call. engineInit must run
 * first: it admits only a PKCS11AesCbcKeyDerivationSpec, which the base class stores as
 * keyGenerationSpec. Each engineGenerateKey then asks getMechanismParameters for the spec's IV and
 * data and attaches them to the mechanism before deriving.
 */
package iaik.pkcs.pkcs11.provider.keygenerators;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.parameters.AesCbcEncryptDataParameters;
import iaik.pkcs.pkcs11.parameters.Parameters;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

/**
 * This class implements the key derivation using AES CBC encryption with
 * derivation of the encryption keys.
 * 
 * 
 */
public class AesCbcEncryptDataKeyDerivation extends PKCS11KeyDerivation {

  /**
   * Create an instance of AesCbcEncryptDataKeyDerivation.
   * 
   */
  public AesCbcEncryptDataKeyDerivation() {
    super();
  }

  /**
   * @see PKCS11KeyDerivation#getMechanism()
   */
  protected Mechanism getMechanism() {
    // The base engineInit stores this object in mechanism, and getMechanisms clones it with
    // parameters cleared for the token support check.
    return Mechanism.get(PKCS11Constants.CKM_AES_CBC_ENCRYPT_DATA);
  }

  /**
   * @see PKCS11KeyDerivation#getMechanismParameters()
   */
  protected Parameters getMechanismParameters() {
    // Built anew on each key generation; the casts hold because engineInit admits no other spec
    // type.
    return new AesCbcEncryptDataParameters(
        ((PKCS11AesCbcKeyDerivationSpec) keyGenerationSpec).getIv(),
        ((PKCS11AesCbcKeyDerivationSpec) keyGenerationSpec).getData());
  }

  /**
   * @see PKCS11KeyGenerator#getAlgorithmName()
   */
  protected String getAlgorithmName() {
    return "AESDerivation/CBC";
  }

  /**
   * @see PKCS11KeyDerivation#engineInit(AlgorithmParameterSpec,SecureRandom)
   */
  protected void engineInit(final AlgorithmParameterSpec params,
      final SecureRandom random) throws InvalidAlgorithmParameterException {
    if ((params != null) && (params instanceof PKCS11AesCbcKeyDerivationSpec)) {
      super.engineInit(params, random);
    } else {
      throw new InvalidAlgorithmParameterException(
          "params must be null or instance of PKCS11AesCbcKeyDerivationSpec");
    }
  }

}
