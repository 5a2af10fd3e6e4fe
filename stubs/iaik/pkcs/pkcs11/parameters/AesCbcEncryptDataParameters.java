// Stand-in for the outside PKCS#11 wrapper library: CK_AES_CBC_ENCRYPT_DATA_PARAMS
// (handed to the native module through JNA).
package iaik.pkcs.pkcs11.parameters;

import com.sun.jna.Memory;
import iaik.pkcs.pkcs11.wrapper.Cryptoki;

/**
 * Parameters of CKM_AES_CBC_ENCRYPT_DATA:
 * CK_AES_CBC_ENCRYPT_DATA_PARAMS {iv[16], pData, length}.
 */
public class AesCbcEncryptDataParameters implements Parameters {

  /** The initialization vector, 16 bytes. */
  protected byte[] iv;

  /** The data to encrypt. */
  protected byte[] data;

  /**
   * @param iv the initialization vector, 16 bytes
   * @param data the data to encrypt
   */
  public AesCbcEncryptDataParameters(byte[] iv, byte[] data) {
    this.iv = iv;
    this.data = data;
  }

  /**
   * @return the native CK_AES_CBC_ENCRYPT_DATA_PARAMS
   */
  public Memory toNativeStructure() {
    return Cryptoki.struct(Fields.inline(iv, 16), Cryptoki.bytes(data), Fields.length(data));
  }

}
