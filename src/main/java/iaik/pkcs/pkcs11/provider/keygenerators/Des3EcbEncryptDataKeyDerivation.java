package iaik.pkcs.pkcs11.provider.keygenerators;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.parameters.KeyDerivationStringDataParameters;
import iaik.pkcs.pkcs11.parameters.Parameters;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

/**
 * This class implements the key derivation using DES3 ECB encryption with
 * derivation of the encryption keys.
 * 
 * 
 */
public class Des3EcbEncryptDataKeyDerivation extends PKCS11KeyDerivation {

  /**
   * Create an instance of Des3EcbEncryptDataKeyDerivation.
   * 
   */
  public Des3EcbEncryptDataKeyDerivation() {
    super();
  }

  /**
   * @see PKCS11KeyDerivation#getMechanism()
   */
  protected Mechanism getMechanism() {
    return Mechanism.get(PKCS11Constants.CKM_DES3_ECB_ENCRYPT_DATA);
  }

  /**
   * @see PKCS11KeyDerivation#getMechanismParameters()
   */
  protected Parameters getMechanismParameters() {
    // ECB derivation takes no IV, so only the data from the spec is passed. The cast relies on
    // engineInit having accepted only a PKCS11EcbModeKeyDerivationSpec.
    return new KeyDerivationStringDataParameters(
        ((PKCS11EcbModeKeyDerivationSpec) keyGenerationSpec).getData());
  }

  /**
   * @see PKCS11KeyGenerator#getAlgorithmName()
   */
  protected String getAlgorithmName() {
    return "DES3Derivation/ECB";
  }

  /**
   * @see PKCS11KeyDerivation#engineInit(AlgorithmParameterSpec,SecureRandom)
   */
  protected void engineInit(final AlgorithmParameterSpec params,
      final SecureRandom random) throws InvalidAlgorithmParameterException {
    // Null and any other spec type are rejected before the base class stores the spec, so
    // getMechanismParameters never casts a foreign type.
    if ((params != null) && (params instanceof PKCS11EcbModeKeyDerivationSpec)) {
      super.engineInit(params, random);
    } else {
      throw new InvalidAlgorithmParameterException(
          "params must be null or instance of PKCS11EcbModeKeyDerivationSpec");
    }
  }

}
