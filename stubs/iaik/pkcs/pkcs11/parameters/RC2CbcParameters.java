// Stand-in for the outside PKCS#11 wrapper library: CK_RC2_CBC_PARAMS
// (handed to the native module through JNA).
package iaik.pkcs.pkcs11.parameters;

import com.sun.jna.Memory;
import iaik.pkcs.pkcs11.wrapper.Cryptoki;

/**
 * Parameters of CKM_RC2_CBC and CKM_RC2_CBC_PAD: CK_RC2_CBC_PARAMS {ulEffectiveBits, iv[8]}.
 */
public class RC2CbcParameters implements Parameters {

  /** The effective number of key bits. */
  protected long effectiveBits;

  /** The initialization vector, 8 bytes. */
  protected byte[] iv;

  /**
   * @param effectiveBits the effective number of key bits
   * @param iv the initialization vector, 8 bytes
   */
  public RC2CbcParameters(long effectiveBits, byte[] iv) {
    this.effectiveBits = effectiveBits;
    this.iv = iv;
  }

  /**
   * @return the native CK_RC2_CBC_PARAMS
   */
  public Memory toNativeStructure() {
    return Cryptoki.struct(Long.valueOf(effectiveBits), Fields.inline(iv, 8));
  }

}
