// Stand-in for the outside PKCS#11 wrapper library: CK_SSL3_KEY_MAT_PARAMS
// (handed to and read back from the native module through JNA).
package iaik.pkcs.pkcs11.parameters;

import com.sun.jna.Memory;
import com.sun.jna.NativeLong;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.wrapper.Cryptoki;

/**
 * Parameters of CKM_SSL3_KEY_AND_MAC_DERIVE: CK_SSL3_KEY_MAT_PARAMS {ulMacSizeInBits,
 * ulKeySizeInBits, ulIVSizeInBits, bIsExport, RandomInfo, pReturnedKeyMaterial}. After the
 * derivation the returned key material holds the keys and IVs the module returned.
 */
public class SSL3KeyMaterialParameters implements Parameters {

  /** The MAC secret size in bits. */
  protected long macSizeInBits;

  /** The key size in bits. */
  protected long keySizeInBits;

  /** The IV size in bits. */
  protected long ivSizeInBits;

  /** True for an export cipher suite. */
  protected boolean export;

  /** Client and server random. */
  protected SSL3RandomDataParameters randomInfo;

  /** Receives the key material. */
  protected SSL3KeyMaterialOutParameters returnedKeyMaterial;

  /** The native CK_SSL3_KEY_MAT_OUT and IV buffers of the last built structure. */
  private Memory nativeOut;
  private Memory nativeClientIV;
  private Memory nativeServerIV;

  /**
   * @param macSizeInBits the MAC secret size in bits
   * @param keySizeInBits the key size in bits
   * @param ivSizeInBits the IV size in bits
   * @param export true for an export cipher suite
   * @param randomInfo client and server random
   * @param returnedKeyMaterial receives the key material
   */
  public SSL3KeyMaterialParameters(long macSizeInBits, long keySizeInBits, long ivSizeInBits,
      boolean export, SSL3RandomDataParameters randomInfo,
      SSL3KeyMaterialOutParameters returnedKeyMaterial) {
    this.macSizeInBits = macSizeInBits;
    this.keySizeInBits = keySizeInBits;
    this.ivSizeInBits = ivSizeInBits;
    this.export = export;
    this.randomInfo = randomInfo;
    this.returnedKeyMaterial = returnedKeyMaterial;
  }

  /**
   * @return the structure that receives the key material
   */
  public SSL3KeyMaterialOutParameters getReturnedKeyMaterial() {
    return returnedKeyMaterial;
  }

  /**
   * @return the native CK_SSL3_KEY_MAT_PARAMS
   */
  public Memory toNativeStructure() {
    nativeClientIV = ivBuffer(returnedKeyMaterial.getClientIV());
    nativeServerIV = ivBuffer(returnedKeyMaterial.getServerIV());
    Long none = Long.valueOf(0);
    nativeOut = Cryptoki.struct(none, none, none, none, nativeClientIV, nativeServerIV);
    Object[] random = randomInfo.fields();
    return Cryptoki.struct(Long.valueOf(macSizeInBits), Long.valueOf(keySizeInBits),
        Long.valueOf(ivSizeInBits), Boolean.valueOf(export), random[0], random[1], random[2],
        random[3], nativeOut);
  }

  private Memory ivBuffer(byte[] iv) {
    Memory buffer = new Memory(Math.max((iv == null) ? 0 : iv.length, (ivSizeInBits + 7) / 8)
        + 1);
    buffer.clear();
    return buffer;
  }

  /**
   * Reads the returned handles as secret key objects and copies the IVs.
   *
   * @param session the session of the derivation
   * @throws TokenException if reading the keys fails
   */
  public void readOutput(Session session) throws TokenException {
    if (nativeOut == null) {
      return;
    }
    SecretKey[] keys = new SecretKey[4];
    for (int i = 0; i < keys.length; i++) {
      long handle = nativeOut.getNativeLong((long) i * NativeLong.SIZE).longValue();
      if (handle != 0) {
        keys[i] = (SecretKey) iaik.pkcs.pkcs11.objects.Object.getInstance(session, handle);
      }
    }
    returnedKeyMaterial.clientMacSecret = keys[0];
    returnedKeyMaterial.serverMacSecret = keys[1];
    returnedKeyMaterial.clientSecret = keys[2];
    returnedKeyMaterial.serverSecret = keys[3];
    copyIV(nativeClientIV, returnedKeyMaterial.getClientIV());
    copyIV(nativeServerIV, returnedKeyMaterial.getServerIV());
  }

  private static void copyIV(Memory from, byte[] to) {
    if (to != null) {
      from.read(0, to, 0, to.length);
    }
  }

}
