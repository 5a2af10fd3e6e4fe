// Stand-in for the outside PKCS#11 wrapper library: CK_VERSION
// (handed to and read back from the native module through JNA).
package iaik.pkcs.pkcs11.parameters;

import com.sun.jna.Memory;
import iaik.pkcs.pkcs11.wrapper.Cryptoki;

/**
 * A protocol version: CK_VERSION {major, minor}. The SSL3 master key derivation writes the version
 * of the pre-master secret back into it.
 */
public class VersionParameters implements Parameters {

  /** The major version. */
  protected byte major;

  /** The minor version. */
  protected byte minor;

  /**
   * @param major the major version
   * @param minor the minor version
   */
  public VersionParameters(byte major, byte minor) {
    this.major = major;
    this.minor = minor;
  }

  void setVersion(byte major, byte minor) {
    this.major = major;
    this.minor = minor;
  }

  /**
   * @return the native CK_VERSION
   */
  public Memory toNativeStructure() {
    return Cryptoki.bytes(new byte[] { major, minor });
  }
}
