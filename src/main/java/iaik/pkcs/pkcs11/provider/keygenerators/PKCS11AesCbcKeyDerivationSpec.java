package iaik.pkcs.pkcs11.provider.keygenerators;

import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;

/**
 * The spec for a key derivation by encrypting data with AES in CBC mode (AES_CBC_ENCRYPT_DATA):
 * the base key, the template of the derived key, the IV and the data to encrypt.
 */
public class PKCS11AesCbcKeyDerivationSpec extends PKCS11KeyDerivationSpec {

  /**
   * The IV.
   */
  protected byte[] iv;

  /**
   * The data to encrypt.
   */
  protected byte[] data;

  /**
   * Creates the spec.
   *
   * @param baseKey the key to derive from (the encryption key).
   * @param keyTemplate the template for the derived key.
   * @param iv the IV (16 bytes).
   * @param data the data to encrypt; a multiple of the block size.
   */
  public PKCS11AesCbcKeyDerivationSpec(IAIKPKCS11SecretKey baseKey, SecretKey keyTemplate, byte[] iv,
      byte[] data) {
    super(baseKey, keyTemplate);
    this.iv = iv;
    this.data = data;
  }

  /**
   * @return the IV.
   */
  public byte[] getIv() {
    return iv;
  }

  /**
   * @return the data to encrypt.
   */
  public byte[] getData() {
    return data;
  }
}
