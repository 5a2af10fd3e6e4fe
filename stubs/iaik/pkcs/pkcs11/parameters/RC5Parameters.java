// Stand-in for the outside PKCS#11 wrapper library: CK_RC5_PARAMS
// (handed to the native module through JNA).
package iaik.pkcs.pkcs11.parameters;

import com.sun.jna.Memory;
import iaik.pkcs.pkcs11.wrapper.Cryptoki;

/**
 * Parameters of the RC5 ECB and MAC mechanisms: CK_RC5_PARAMS {ulWordsize, ulRounds}.
 */
public class RC5Parameters implements Parameters {

  /** The word size in bytes. */
  protected long wordSize;

  /** The number of rounds. */
  protected long rounds;

  /**
   * @param wordSize the word size in bytes
   * @param rounds the number of rounds
   */
  public RC5Parameters(long wordSize, long rounds) {
    this.wordSize = wordSize;
    this.rounds = rounds;
  }

  /**
   * @return the native CK_RC5_PARAMS
   */
  public Memory toNativeStructure() {
    return Cryptoki.struct(Long.valueOf(wordSize), Long.valueOf(rounds));
  }

}
