// Stand-in for the outside PKCS#11 wrapper library: CK_MECHANISM_INFO (read from the native module
// through JNA by Token).
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * Key sizes and feature flags of a mechanism; also used to state the features an engine needs.
 */
public class MechanismInfo {

  /** The minimum key size (bits or bytes, as the mechanism defines). */
  protected long minKeySize;

  /** The maximum key size. */
  protected long maxKeySize;

  /** The CKF_ flags. */
  protected long flags;

  /**
   * Creates an info with no features and key sizes 0.
   */
  public MechanismInfo() {
  }

  MechanismInfo(long minKeySize, long maxKeySize, long flags) {
    this.minKeySize = minKeySize;
    this.maxKeySize = maxKeySize;
    this.flags = flags;
  }

  /**
   * @return the minimum key size
   */
  public long getMinKeySize() {
    return minKeySize;
  }

  /**
   * @return the maximum key size
   */
  public long getMaxKeySize() {
    return maxKeySize;
  }

  /**
   * Tells if this mechanism has every feature set in required.
   *
   * @param required the features needed
   * @return true if every feature flag of required is set here
   */
  public boolean supports(MechanismInfo required) {
    return (required.flags & ~flags) == 0;
  }

  /**
   * @return true if the mechanism can encrypt (CKF_ENCRYPT)
   */
  public boolean isEncrypt() {
    return (flags & PKCS11Constants.CKF_ENCRYPT) != 0;
  }

  /**
   * @param encrypt true if the mechanism can encrypt (CKF_ENCRYPT)
   */
  public void setEncrypt(boolean encrypt) {
    setFlag(PKCS11Constants.CKF_ENCRYPT, encrypt);
  }

  /**
   * @return true if the mechanism can decrypt (CKF_DECRYPT)
   */
  public boolean isDecrypt() {
    return (flags & PKCS11Constants.CKF_DECRYPT) != 0;
  }

  /**
   * @param decrypt true if the mechanism can decrypt (CKF_DECRYPT)
   */
  public void setDecrypt(boolean decrypt) {
    setFlag(PKCS11Constants.CKF_DECRYPT, decrypt);
  }

  /**
   * @return true if the mechanism can digest (CKF_DIGEST)
   */
  public boolean isDigest() {
    return (flags & PKCS11Constants.CKF_DIGEST) != 0;
  }

  /**
   * @param digest true if the mechanism can digest (CKF_DIGEST)
   */
  public void setDigest(boolean digest) {
    setFlag(PKCS11Constants.CKF_DIGEST, digest);
  }

  /**
   * @return true if the mechanism can sign (CKF_SIGN)
   */
  public boolean isSign() {
    return (flags & PKCS11Constants.CKF_SIGN) != 0;
  }

  /**
   * @param sign true if the mechanism can sign (CKF_SIGN)
   */
  public void setSign(boolean sign) {
    setFlag(PKCS11Constants.CKF_SIGN, sign);
  }

  /**
   * @return true if the mechanism can verify (CKF_VERIFY)
   */
  public boolean isVerify() {
    return (flags & PKCS11Constants.CKF_VERIFY) != 0;
  }

  /**
   * @param verify true if the mechanism can verify (CKF_VERIFY)
   */
  public void setVerify(boolean verify) {
    setFlag(PKCS11Constants.CKF_VERIFY, verify);
  }

  /**
   * @return true if the mechanism can wrap other keys (CKF_WRAP)
   */
  public boolean isWrap() {
    return (flags & PKCS11Constants.CKF_WRAP) != 0;
  }

  /**
   * @param wrap true if the mechanism can wrap other keys (CKF_WRAP)
   */
  public void setWrap(boolean wrap) {
    setFlag(PKCS11Constants.CKF_WRAP, wrap);
  }

  /**
   * @return true if the mechanism can unwrap keys (CKF_UNWRAP)
   */
  public boolean isUnwrap() {
    return (flags & PKCS11Constants.CKF_UNWRAP) != 0;
  }

  /**
   * @param unwrap true if the mechanism can unwrap keys (CKF_UNWRAP)
   */
  public void setUnwrap(boolean unwrap) {
    setFlag(PKCS11Constants.CKF_UNWRAP, unwrap);
  }

  /**
   * @return true if the mechanism can generate secret keys (CKF_GENERATE)
   */
  public boolean isGenerate() {
    return (flags & PKCS11Constants.CKF_GENERATE) != 0;
  }

  /**
   * @param generate true if the mechanism can generate secret keys (CKF_GENERATE)
   */
  public void setGenerate(boolean generate) {
    setFlag(PKCS11Constants.CKF_GENERATE, generate);
  }

  /**
   * @return true if the mechanism can generate key pairs (CKF_GENERATE_KEY_PAIR)
   */
  public boolean isGenerateKeyPair() {
    return (flags & PKCS11Constants.CKF_GENERATE_KEY_PAIR) != 0;
  }

  /**
   * @param generateKeyPair true if the mechanism can generate key pairs (CKF_GENERATE_KEY_PAIR)
   */
  public void setGenerateKeyPair(boolean generateKeyPair) {
    setFlag(PKCS11Constants.CKF_GENERATE_KEY_PAIR, generateKeyPair);
  }

  /**
   * @return true if the mechanism can derive keys (CKF_DERIVE)
   */
  public boolean isDerive() {
    return (flags & PKCS11Constants.CKF_DERIVE) != 0;
  }

  /**
   * @param derive true if the mechanism can derive keys (CKF_DERIVE)
   */
  public void setDerive(boolean derive) {
    setFlag(PKCS11Constants.CKF_DERIVE, derive);
  }

  private void setFlag(long flag, boolean on) {
    flags = on ? (flags | flag) : (flags & ~flag);
  }

}
