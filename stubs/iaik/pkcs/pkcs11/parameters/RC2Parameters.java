// Stand-in for the outside PKCS#11 wrapper library: CK_RC2_PARAMS
// (handed to the native module through JNA).
package iaik.pkcs.pkcs11.parameters;

import com.sun.jna.Memory;
import iaik.pkcs.pkcs11.wrapper.Cryptoki;

/**
 * Parameters of the RC2 ECB and MAC mechanisms: CK_RC2_PARAMS, the effective key bits.
 */
public class RC2Parameters implements Parameters {

  /** The effective number of key bits. */
  protected long effectiveBits;

  /**
   * @param effectiveBits the effective number of key bits
   */
  public RC2Parameters(long effectiveBits) {
    this.effectiveBits = effectiveBits;
  }

  /**
   * @return the native CK_RC2_PARAMS
   */
  public Memory toNativeStructure() {
    return Cryptoki.struct(Long.valueOf(effectiveBits));
  }

}
