// Stand-in for the outside PKCS#11 wrapper library: the other party's DH public value
// (handed to the native module through JNA).
package iaik.pkcs.pkcs11.parameters;

import com.sun.jna.Memory;
import iaik.pkcs.pkcs11.wrapper.Cryptoki;

/**
 * The public value of the other party for CKM_DH_PKCS_DERIVE, handed over as raw bytes.
 */
public class DHPkcsDeriveParameters implements Parameters {

  /** The public value of the other party. */
  protected byte[] publicValue;

  /**
   * @param publicValue the public value of the other party
   */
  public DHPkcsDeriveParameters(byte[] publicValue) {
    this.publicValue = publicValue;
  }

  /**
   * @return the native bytes
   */
  public Memory toNativeStructure() {
    return Cryptoki.bytes(publicValue);
  }

}
