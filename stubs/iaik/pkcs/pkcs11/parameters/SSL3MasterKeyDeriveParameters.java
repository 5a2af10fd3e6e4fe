// Stand-in for the outside PKCS#11 wrapper library: CK_SSL3_MASTER_KEY_DERIVE_PARAMS
// (handed to and read back from the native module through JNA).
package iaik.pkcs.pkcs11.parameters;

import com.sun.jna.Memory;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.wrapper.Cryptoki;

/**
 * Parameters of CKM_SSL3_MASTER_KEY_DERIVE: CK_SSL3_MASTER_KEY_DERIVE_PARAMS {RandomInfo,
 * pVersion}. After the derivation the version parameters hold the version the module returned.
 */
public class SSL3MasterKeyDeriveParameters implements Parameters {

  /** Client and server random. */
  protected SSL3RandomDataParameters randomInfo;

  /** The version, read back after the derivation. */
  protected VersionParameters version;

  /** The native CK_VERSION of the last built structure. */
  private Memory nativeVersion;

  /**
   * @param randomInfo client and server random
   * @param version the version; receives the version of the pre-master secret
   */
  public SSL3MasterKeyDeriveParameters(SSL3RandomDataParameters randomInfo,
      VersionParameters version) {
    this.randomInfo = randomInfo;
    this.version = version;
  }

  /**
   * @return the native CK_SSL3_MASTER_KEY_DERIVE_PARAMS
   */
  public Memory toNativeStructure() {
    nativeVersion = version.toNativeStructure();
    Object[] random = randomInfo.fields();
    return Cryptoki.struct(random[0], random[1], random[2], random[3], nativeVersion);
  }

  /**
   * Reads the version the module wrote into pVersion.
   *
   * @param session not used
   */
  public void readOutput(Session session) {
    if (nativeVersion != null) {
      version.setVersion(nativeVersion.getByte(0), nativeVersion.getByte(1));
    }
  }

}
