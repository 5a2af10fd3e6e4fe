// Stand-in for the outside PKCS#11 wrapper library: CK_ECDH1_DERIVE_PARAMS
// (handed to the native module through JNA).
package iaik.pkcs.pkcs11.parameters;

import com.sun.jna.Memory;
import iaik.pkcs.pkcs11.wrapper.Cryptoki;

/**
 * Parameters of CKM_ECDH1_DERIVE and CKM_ECDH1_COFACTOR_DERIVE:
 * CK_ECDH1_DERIVE_PARAMS {kdf, ulSharedDataLen, pSharedData, ulPublicDataLen, pPublicData}.
 */
public class EcDH1KeyDerivationParameters implements Parameters {

  /** The key derivation function (CKD_ value). */
  protected long kdf;

  /** The shared data, or null. */
  protected byte[] sharedData;

  /** The public value of the other party (an EC point). */
  protected byte[] publicData;

  /**
   * @param kdf the key derivation function (CKD_ value)
   * @param sharedData the shared data, or null
   * @param publicData the public value of the other party
   */
  public EcDH1KeyDerivationParameters(long kdf, byte[] sharedData, byte[] publicData) {
    this.kdf = kdf;
    this.sharedData = sharedData;
    this.publicData = publicData;
  }

  /**
   * @return the native CK_ECDH1_DERIVE_PARAMS
   */
  public Memory toNativeStructure() {
    return Cryptoki.struct(Long.valueOf(kdf), Fields.length(sharedData),
        Cryptoki.bytes(sharedData), Fields.length(publicData),
        Cryptoki.bytes(publicData));
  }

}
