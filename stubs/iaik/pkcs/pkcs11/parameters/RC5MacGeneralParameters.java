// Stand-in for the outside PKCS#11 wrapper library: CK_RC5_MAC_GENERAL_PARAMS
// (handed to the native module through JNA).
package iaik.pkcs.pkcs11.parameters;

import com.sun.jna.Memory;
import iaik.pkcs.pkcs11.wrapper.Cryptoki;

/**
 * Parameters of CKM_RC5_MAC_GENERAL: CK_RC5_MAC_GENERAL_PARAMS {ulWordsize, ulRounds, ulMacLength}.
 */
public class RC5MacGeneralParameters extends RC5Parameters {

  /** The length of the MAC in bytes. */
  protected long macLength;

  /**
   * @param wordSize the word size in bytes
   * @param rounds the number of rounds
   * @param macLength the length of the MAC in bytes
   */
  public RC5MacGeneralParameters(long wordSize, long rounds, long macLength) {
    super(wordSize, rounds);
    this.macLength = macLength;
  }

  /**
   * @return the native CK_RC5_MAC_GENERAL_PARAMS
   */
  public Memory toNativeStructure() {
    return Cryptoki.struct(Long.valueOf(wordSize), Long.valueOf(rounds), Long.valueOf(macLength));
  }

}
