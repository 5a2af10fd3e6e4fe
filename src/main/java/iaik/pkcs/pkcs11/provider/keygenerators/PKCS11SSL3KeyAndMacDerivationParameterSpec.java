package iaik.pkcs.pkcs11.provider.keygenerators;

import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.parameters.SSL3KeyMaterialParameters;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;

/**
 * The spec for the SSL3 key and MAC derivation (SSL3_KEY_AND_MAC_DERIVE): the master key as base
 * key, a template for the derived keys and the key material parameters (MAC, key and IV sizes,
 * export flag, random data, and the output parameters whose IV arrays must have the IV size).
 */
public class PKCS11SSL3KeyAndMacDerivationParameterSpec extends PKCS11KeyDerivationSpec {

  /**
   * The key material parameters.
   */
  protected SSL3KeyMaterialParameters parameters;

  /**
   * Creates the spec.
   *
   * @param masterKey the master key to derive from.
   * @param keyTemplate the template for the derived client and server keys: their key type and,
   *          for tokens that take the key size from it (NSS), CKA_VALUE_LEN; may be null if no
   *          keys are derived.
   * @param parameters the key material parameters.
   */
  public PKCS11SSL3KeyAndMacDerivationParameterSpec(IAIKPKCS11SecretKey masterKey, SecretKey keyTemplate,
      SSL3KeyMaterialParameters parameters) {
    super(masterKey, keyTemplate);
    this.parameters = parameters;
  }

  /**
   * @return the key material parameters; after the derivation they hold the returned key
   *         material.
   */
  public SSL3KeyMaterialParameters getParameters() {
    return parameters;
  }
}
