package iaik.pkcs.pkcs11.provider.keygenerators;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.parameters.DesCbcEncryptDataParameters;
import iaik.pkcs.pkcs11.parameters.Parameters;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

/**
 * This class implements the key derivation using DES3 CBC encryption with
 * derivation of the encryption keys.
 * 
 * 
 */
public class Des3CbcEncryptDataKeyDerivation extends PKCS11KeyDerivation {

  /**
   * Create an instance of Des3CbcEncryptDataKeyDerivation.
   * 
   */
  public Des3CbcEncryptDataKeyDerivation() {
    super();
  }

  /**
   * @see PKCS11KeyDerivation#getMechanism()
   */
  protected Mechanism getMechanism() {
    return Mechanism.get(PKCS11Constants.CKM_DES3_CBC_ENCRYPT_DATA);
  }

  /**
   * @see PKCS11KeyDerivation#getMechanismParameters()
   */
  protected Parameters getMechanismParameters() {
    // DES3 uses the same CBC parameter class as single DES. The IV and data come from the spec
    // that engineInit accepted.
    return new DesCbcEncryptDataParameters(
        ((PKCS11DesCbcKeyDerivationSpec) keyGenerationSpec).getIv(),
        ((PKCS11DesCbcKeyDerivationSpec) keyGenerationSpec).getData());
  }

  /**
   * @see PKCS11KeyGenerator#getAlgorithmName()
   */
  protected String getAlgorithmName() {
    return "DES3Derivation/CBC";
  }

  /**
   * @see PKCS11KeyDerivation#engineInit(AlgorithmParameterSpec,SecureRandom)
   */
  protected void engineInit(final AlgorithmParameterSpec params,
      final SecureRandom random) throws InvalidAlgorithmParameterException {
    // Only a PKCS11DesCbcKeyDerivationSpec passes on to the base class. Null and every other type
    // throw, which keeps the casts in getMechanismParameters valid.
    if ((params != null) && (params instanceof PKCS11DesCbcKeyDerivationSpec)) {
      super.engineInit(params, random);
    } else {
      throw new InvalidAlgorithmParameterException(
          "params must be null or instance of PKCS11DesCbcKeyDerivationSpec");
    }
  }

}
