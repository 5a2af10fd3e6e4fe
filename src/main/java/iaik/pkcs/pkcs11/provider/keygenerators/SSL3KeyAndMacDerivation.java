/*
 * Derives the SSL3 client and server MAC secrets, keys and IVs on a token and returns them
 * together in one IAIKPKCS11Ssl3KeyContainer rather than as a single key. engineInit admits only a
 * PKCS11SSL3KeyAndMacDerivationParameterSpec. engineGenerateKey then lets the base class put that
 * spec's parameters on the mechanism and run the derive, and afterwards it reads the returned key
 * material from the mechanism's parameters.
 */
package iaik.pkcs.pkcs11.provider.keygenerators;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.parameters.Parameters;
import iaik.pkcs.pkcs11.parameters.SSL3KeyMaterialOutParameters;
import iaik.pkcs.pkcs11.parameters.SSL3KeyMaterialParameters;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Ssl3KeyContainer;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.SecretKey;

/**
 * Key derivation for creation of the SSL3 connection keys.
 * 
 * 
 */
public class SSL3KeyAndMacDerivation extends PKCS11KeyDerivation {

  /**
   * @see PKCS11KeyDerivation#getMechanism()
   */
  protected Mechanism getMechanism() {
    return Mechanism.get(PKCS11Constants.CKM_SSL3_KEY_AND_MAC_DERIVE);
  }

  /**
   * @see PKCS11KeyGenerator#getAlgorithmName()
   */
  protected String getAlgorithmName() {
    return "SSL3KeyAndMacDerivation";
  }

  /**
   * @see PKCS11KeyDerivation#engineInit(AlgorithmParameterSpec,SecureRandom)
   */
  protected void engineInit(final AlgorithmParameterSpec params,
      final SecureRandom random) throws InvalidAlgorithmParameterException {
    // Null and any other spec type throw, so the cast in getMechanismParameters holds.
    if ((params != null)
        && (params instanceof PKCS11SSL3KeyAndMacDerivationParameterSpec)) {
      super.engineInit(params, random);
    } else {
      throw new InvalidAlgorithmParameterException(
          "params must be instance of PKCS11SSL3KeyAndMacDerivationParameterSpec");
    }
  }

  /**
   * @see PKCS11KeyDerivation#getMechanismParameters()
   */
  protected Parameters getMechanismParameters() {
    // The spec's parameter object is used as it stands rather than built here; engineGenerateKey
    // reads the output back through mechanism.getParameters().
    return ((PKCS11SSL3KeyAndMacDerivationParameterSpec) keyGenerationSpec)
        .getParameters();
  }

  protected SecretKey engineGenerateKey() {
    try {
      // The SecretKey the base class returns is discarded, and a NullPointerException from it is
      // caught and dropped so that the key material is still read. IllegalStateException when not
      // initialized and IAIKPkcs11Exception on token errors pass through.
      super.engineGenerateKey();
    } catch (NullPointerException ex) {

    }

    // the derived key material is read from the mechanism parameters
    SSL3KeyMaterialOutParameters returnedKeyMaterial = ((SSL3KeyMaterialParameters) mechanism
        .getParameters()).getReturnedKeyMaterial();
    return new IAIKPKCS11Ssl3KeyContainer(tokenManager,
        returnedKeyMaterial.getClientMacSecret(),
        returnedKeyMaterial.getClientSecret(),
        returnedKeyMaterial.getClientIV(),
        returnedKeyMaterial.getServerMacSecret(),
        returnedKeyMaterial.getServerSecret(),
        returnedKeyMaterial.getServerIV());
  }

}
