/*
 * Holds the OAEP settings for RSA encryption through the PKCS#11 provider: a hash mechanism, an
 * MGF hash code, a source type and optional source data. The no-argument constructor sets the
 * defaults directly, while the four-argument one passes every value through the setters, so the
 * same null fallback and range checks apply to both.
 */
package iaik.pkcs.pkcs11.provider.ciphers;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * Parameter specification for RSA OAEP encryption with the PKCS#11 provider.
 */

public class PKCS11OAEPParameterSpec extends iaik.pkcs.pkcs11.provider.spec.PKCS11Spec implements
    java.security.spec.AlgorithmParameterSpec {
  private Mechanism hashAlgorithm;
  private long mgfHashAlgorithm;
  private long oaepSourceType;
  private byte[] oaepSourceData;

  /**
   * Defaults are SHA-1 hash, MGF1 with SHA-1 and no additional data.
   */

  public PKCS11OAEPParameterSpec() {
    this.hashAlgorithm = Mechanism.get(PKCS11Constants.CKM_SHA_1);
    this.mgfHashAlgorithm = 1L;
    this.oaepSourceType = 1L;
    this.oaepSourceData = null;
  }

  /**
   * Checks run in parameter order, so an invalid mgfHashAlgorithm throws before oaepSourceType is
   * examined, and a null hashAlgorithm falls back to SHA-1 instead of failing.
   */
  public PKCS11OAEPParameterSpec(Mechanism hashAlgorithm, long mgfHashAlgorithm,
      long oaepSourceType, byte[] oaepSourceData) {
    setHashAlgorithm(hashAlgorithm);
    setMgfHashAlgorithm(mgfHashAlgorithm);
    setOaepSourceType(oaepSourceType);
    setOaepSourceData(oaepSourceData);
  }

  public Mechanism getHashAlgorithm() {
    return this.hashAlgorithm;
  }

  public void setHashAlgorithm(Mechanism hashAlgorithm) {
    // Null falls back to the SHA-1 mechanism, so getHashAlgorithm never returns null.
    if (hashAlgorithm == null) {
      this.hashAlgorithm = Mechanism.get(PKCS11Constants.CKM_SHA_1);
    } else {
      this.hashAlgorithm = hashAlgorithm;
    }
  }

  public long getMgfHashAlgorithm() {
    return this.mgfHashAlgorithm;
  }

  public void setMgfHashAlgorithm(long mgfHashAlgorithm) {
    // MGF1 with SHA-1, SHA-256, SHA-384 or SHA-512
    if (mgfHashAlgorithm != 1L && mgfHashAlgorithm != 2L
        && mgfHashAlgorithm != 3L
        && mgfHashAlgorithm != 4L) {
      throw new IllegalArgumentException(
          "invalid mgfHashAlgorithm, must be one of the RSAPkcsParameters.MessageGenerationFunctionType algorithms");
    }
    this.mgfHashAlgorithm = mgfHashAlgorithm;
  }

  public long getOaepSourceType() {
    return this.oaepSourceType;
  }

  public void setOaepSourceType(long oaepSourceType) {
    // Only the codes 0 and 1 pass; any other value throws and leaves the earlier value in place.
    if (oaepSourceType != 1L
        && oaepSourceType != 0L) {
      throw new IllegalArgumentException(
          "invalid oaepSourceType, must be one of the RSAPkcsOaepParameters.SourceType types");
    }
    this.oaepSourceType = oaepSourceType;
  }

  public byte[] getOaepSourceData() {
    return this.oaepSourceData;
  }

  public void setOaepSourceData(byte[] oaepSourceData) {
    // The array is kept by reference, not copied, so later changes by the caller show through
    // getOaepSourceData; null is accepted.
    this.oaepSourceData = oaepSourceData;
  }
}
