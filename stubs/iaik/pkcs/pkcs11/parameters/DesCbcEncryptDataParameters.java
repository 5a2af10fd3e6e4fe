// Stand-in for the outside PKCS#11 wrapper library: CK_DES_CBC_ENCRYPT_DATA_PARAMS
// (handed to the native module through JNA).
package iaik.pkcs.pkcs11.parameters;

import com.sun.jna.Memory;
import iaik.pkcs.pkcs11.wrapper.Cryptoki;

/**
 * Parameters of CKM_DES_CBC_ENCRYPT_DATA and CKM_DES3_CBC_ENCRYPT_DATA:
 * CK_DES_CBC_ENCRYPT_DATA_PARAMS {iv[8], pData, length}.
 */
public class DesCbcEncryptDataParameters implements Parameters {

  /** The initialization vector, 8 bytes. */
  protected byte[] iv;

  /** The data to encrypt. */
  protected byte[] data;

  /**
   * @param iv the initialization vector, 8 bytes
   * @param data the data to encrypt
   */
  public DesCbcEncryptDataParameters(byte[] iv, byte[] data) {
    this.iv = iv;
    this.data = data;
  }

  /**
   * @return the native CK_DES_CBC_ENCRYPT_DATA_PARAMS
   */
  public Memory toNativeStructure() {
    return Cryptoki.struct(Fields.inline(iv, 8), Cryptoki.bytes(data), Fields.length(data));
  }

}
