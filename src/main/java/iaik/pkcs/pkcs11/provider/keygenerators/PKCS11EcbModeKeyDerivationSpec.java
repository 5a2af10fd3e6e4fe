package iaik.pkcs.pkcs11.provider.keygenerators;

import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;

/**
 * The spec for a key derivation by encrypting data in ECB mode (DES, DES3 or AES
 * *_ECB_ENCRYPT_DATA): the base key, the template of the derived key and the data to encrypt.
 */
public class PKCS11EcbModeKeyDerivationSpec extends PKCS11KeyDerivationSpec {

  /**
   * The data to encrypt.
   */
  protected byte[] data;

  /**
   * Creates the spec.
   *
   * @param baseKey the key to derive from (the encryption key).
   * @param keyTemplate the template for the derived key.
   * @param data the data to encrypt; a multiple of the block size.
   */
  public PKCS11EcbModeKeyDerivationSpec(IAIKPKCS11SecretKey baseKey, SecretKey keyTemplate, byte[] data) {
    super(baseKey, keyTemplate);
    this.data = data;
  }

  /**
   * @return the data to encrypt.
   */
  public byte[] getData() {
    return data;
  }
}
