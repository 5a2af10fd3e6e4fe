// Stand-in for the outside PKCS#11 wrapper library: CK_X9_42_DH1_DERIVE_PARAMS
// (handed to the native module through JNA).
package iaik.pkcs.pkcs11.parameters;

import com.sun.jna.Memory;
import iaik.pkcs.pkcs11.wrapper.Cryptoki;

/**
 * Parameters of CKM_X9_42_DH_DERIVE:
 * CK_X9_42_DH1_DERIVE_PARAMS {kdf, ulOtherInfoLen, pOtherInfo, ulPublicDataLen, pPublicData}.
 */
public class X942DH1KeyDerivationParameters implements Parameters {

  /** The key derivation function (CKD_ value). */
  protected long kdf;

  /** The other info, or null. */
  protected byte[] otherInfo;

  /** The public value of the other party. */
  protected byte[] publicData;

  /**
   * @param kdf the key derivation function (CKD_ value)
   * @param otherInfo the other info, or null
   * @param publicData the public value of the other party
   */
  public X942DH1KeyDerivationParameters(long kdf, byte[] otherInfo, byte[] publicData) {
    this.kdf = kdf;
    this.otherInfo = otherInfo;
    this.publicData = publicData;
  }

  /**
   * @return the native CK_X9_42_DH1_DERIVE_PARAMS
   */
  public Memory toNativeStructure() {
    return Cryptoki.struct(Long.valueOf(kdf), Fields.length(otherInfo),
        Cryptoki.bytes(otherInfo), Fields.length(publicData),
        Cryptoki.bytes(publicData));
  }

}
