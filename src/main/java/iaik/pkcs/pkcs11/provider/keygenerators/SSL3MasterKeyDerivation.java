/*
 * Derives an SSL3 master key on a token. engineInit admits only a
 * PKCS11SSL3MasterKeyDerivationSpec, which the base class stores. At each engineGenerateKey the
 * base class asks getMechanismParameters for fresh parameters, derives from the spec's base key
 * and template, and returns the result as an IAIKPKCS11SecretKey.
 */
package iaik.pkcs.pkcs11.provider.keygenerators;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.parameters.Parameters;
import iaik.pkcs.pkcs11.parameters.SSL3MasterKeyDeriveParameters;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Key derivation for creation of the SSL3 master key.
 * 
 * 
 */
public class SSL3MasterKeyDerivation extends PKCS11KeyDerivation {

  /**
   * @see PKCS11KeyDerivation#getMechanism()
   */
  protected Mechanism getMechanism() {
    // Taken once per engineInit into the mechanism field, which then carries the parameters for
    // each derive.
    return Mechanism.get(PKCS11Constants.CKM_SSL3_MASTER_KEY_DERIVE);
  }

  /**
   * @see PKCS11KeyGenerator#getAlgorithmName()
   */
  protected String getAlgorithmName() {
    return "SSLDerivation";
  }

  /**
   * @see PKCS11KeyDerivation#engineInit(AlgorithmParameterSpec,SecureRandom)
   */
  protected void engineInit(final AlgorithmParameterSpec params,
      final SecureRandom random) throws InvalidAlgorithmParameterException {
    // Null and any other spec type throw, so the casts in getMechanismParameters hold.
    if ((params != null)
        && (params instanceof PKCS11SSL3MasterKeyDerivationSpec)) {
      super.engineInit(params, random);
    } else {
      throw new InvalidAlgorithmParameterException(
          "params must be instance of PKCS11SSL3MasterKeyDerivationSpec");
    }
  }

  /**
   * @see PKCS11KeyDerivation#getMechanismParameters()
   */
  protected Parameters getMechanismParameters() {
    // Combines the spec's random data and version parameters into new
    // SSL3MasterKeyDeriveParameters on every call; the casts hold because engineInit rejects every
    // other spec type.
    return new SSL3MasterKeyDeriveParameters(
        ((PKCS11SSL3MasterKeyDerivationSpec) keyGenerationSpec)
            .getRandomData(),
        ((PKCS11SSL3MasterKeyDerivationSpec) keyGenerationSpec)
            .getVersionParameters());
  }

}
