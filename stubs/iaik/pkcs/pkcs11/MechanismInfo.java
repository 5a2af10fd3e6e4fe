// Stand-in for the outside PKCS#11 wrapper library: CK_MECHANISM_INFO (read from the native module
// through JNA by Token).
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * Feature flags of a mechanism; also used to state the features an engine needs.
 */
public class MechanismInfo {

  /** The CKF_ flags. */
  protected long flags;

  /**
   * Creates an info with no features.
   */
  public MechanismInfo() {
  }

  MechanismInfo(long flags) {
    this.flags = flags;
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
   * @param encrypt true if the mechanism can encrypt (CKF_ENCRYPT)
   */
  public void setEncrypt(boolean encrypt) {
    setFlag(PKCS11Constants.CKF_ENCRYPT, encrypt);
  }

  /**
   * @param decrypt true if the mechanism can decrypt (CKF_DECRYPT)
   */
  public void setDecrypt(boolean decrypt) {
    setFlag(PKCS11Constants.CKF_DECRYPT, decrypt);
  }

  /**
   * @param digest true if the mechanism can digest (CKF_DIGEST)
   */
  public void setDigest(boolean digest) {
    setFlag(PKCS11Constants.CKF_DIGEST, digest);
  }

  /**
   * @param sign true if the mechanism can sign (CKF_SIGN)
   */
  public void setSign(boolean sign) {
    setFlag(PKCS11Constants.CKF_SIGN, sign);
  }

  /**
   * @param verify true if the mechanism can verify (CKF_VERIFY)
   */
  public void setVerify(boolean verify) {
    setFlag(PKCS11Constants.CKF_VERIFY, verify);
  }

  /**
   * @param wrap true if the mechanism can wrap other keys (CKF_WRAP)
   */
  public void setWrap(boolean wrap) {
    setFlag(PKCS11Constants.CKF_WRAP, wrap);
  }

  /**
   * @param unwrap true if the mechanism can unwrap keys (CKF_UNWRAP)
   */
  public void setUnwrap(boolean unwrap) {
    setFlag(PKCS11Constants.CKF_UNWRAP, unwrap);
  }

  /**
   * @param generate true if the mechanism can generate secret keys (CKF_GENERATE)
   */
  public void setGenerate(boolean generate) {
    setFlag(PKCS11Constants.CKF_GENERATE, generate);
  }

  /**
   * @param generateKeyPair true if the mechanism can generate key pairs (CKF_GENERATE_KEY_PAIR)
   */
  public void setGenerateKeyPair(boolean generateKeyPair) {
    setFlag(PKCS11Constants.CKF_GENERATE_KEY_PAIR, generateKeyPair);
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
