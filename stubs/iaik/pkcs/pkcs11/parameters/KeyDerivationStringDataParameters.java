// Stand-in for the outside PKCS#11 wrapper library: CK_KEY_DERIVATION_STRING_DATA
// (handed to the native module through JNA).
package iaik.pkcs.pkcs11.parameters;

import com.sun.jna.Memory;
import iaik.pkcs.pkcs11.wrapper.Cryptoki;

/**
 * Data for a derivation mechanism: CK_KEY_DERIVATION_STRING_DATA {pData, ulLen}.
 */
public class KeyDerivationStringDataParameters implements Parameters {

  /** The data. */
  protected byte[] data;

  /**
   * @param data the data
   */
  public KeyDerivationStringDataParameters(byte[] data) {
    this.data = data;
  }

  /**
   * @return the native CK_KEY_DERIVATION_STRING_DATA
   */
  public Memory toNativeStructure() {
    return Cryptoki.struct(Cryptoki.bytes(data), Fields.length(data));
  }

}
