// Stand-in for the outside PKCS#11 wrapper library: an initialization vector
// (handed to the native module through JNA).
package iaik.pkcs.pkcs11.parameters;

import com.sun.jna.Memory;
import iaik.pkcs.pkcs11.wrapper.Cryptoki;

/**
 * An initialization vector, handed over as raw bytes.
 */
public class InitializationVectorParameters implements Parameters {

  /** The initialization vector. */
  protected byte[] iv;

  /**
   * @param iv the initialization vector
   */
  public InitializationVectorParameters(byte[] iv) {
    this.iv = iv;
  }

  /**
   * @return the native bytes
   */
  public Memory toNativeStructure() {
    return Cryptoki.bytes(iv);
  }

}
