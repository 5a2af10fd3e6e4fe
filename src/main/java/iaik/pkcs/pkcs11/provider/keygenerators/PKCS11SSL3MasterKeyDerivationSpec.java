package iaik.pkcs.pkcs11.provider.keygenerators;

import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.parameters.SSL3RandomDataParameters;
import iaik.pkcs.pkcs11.parameters.VersionParameters;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;

/**
 * The spec for the SSL3 master key derivation (SSL3_MASTER_KEY_DERIVE): the pre-master secret as
 * base key, the template of the master key, the client and server random data and the version
 * parameters. After the derivation, the version parameters hold the version the token read from
 * the pre-master secret.
 */
public class PKCS11SSL3MasterKeyDerivationSpec extends PKCS11KeyDerivationSpec {

  /**
   * The client and server random data.
   */
  protected SSL3RandomDataParameters randomData;

  /**
   * The version parameters.
   */
  protected VersionParameters versionParameters;

  /**
   * Creates the spec.
   *
   * @param preMasterSecret the pre-master secret to derive from.
   * @param keyTemplate the template for the master key (may be null).
   * @param randomData the client and server random data.
   * @param versionParameters receives the protocol version of the pre-master secret.
   */
  public PKCS11SSL3MasterKeyDerivationSpec(IAIKPKCS11SecretKey preMasterSecret, SecretKey keyTemplate,
      SSL3RandomDataParameters randomData, VersionParameters versionParameters) {
    super(preMasterSecret, keyTemplate);
    this.randomData = randomData;
    this.versionParameters = versionParameters;
  }

  /**
   * @return the client and server random data.
   */
  public SSL3RandomDataParameters getRandomData() {
    return randomData;
  }

  /**
   * @return the version parameters.
   */
  public VersionParameters getVersionParameters() {
    return versionParameters;
  }
}
