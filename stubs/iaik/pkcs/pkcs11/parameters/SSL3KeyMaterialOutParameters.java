// Stand-in for the outside PKCS#11 wrapper library: CK_SSL3_KEY_MAT_OUT
// (read back from the native module through JNA).
package iaik.pkcs.pkcs11.parameters;

import iaik.pkcs.pkcs11.objects.SecretKey;

/**
 * The key material returned by CKM_SSL3_KEY_AND_MAC_DERIVE: the MAC secrets and keys, read from
 * the token as secret key objects, and the IVs, copied into the arrays given at construction.
 */
public class SSL3KeyMaterialOutParameters {

  /** The client MAC secret. */
  protected SecretKey clientMacSecret;

  /** The server MAC secret. */
  protected SecretKey serverMacSecret;

  /** The client key. */
  protected SecretKey clientSecret;

  /** The server key. */
  protected SecretKey serverSecret;

  /** The client IV. */
  protected byte[] clientIV;

  /** The server IV. */
  protected byte[] serverIV;

  /**
   * @param clientIV receives the client IV; its length is the IV length the caller expects
   * @param serverIV receives the server IV; same length
   */
  public SSL3KeyMaterialOutParameters(byte[] clientIV, byte[] serverIV) {
    this.clientIV = clientIV;
    this.serverIV = serverIV;
  }

  /**
   * @return the client MAC secret, or null before the derivation
   */
  public SecretKey getClientMacSecret() {
    return clientMacSecret;
  }

  /**
   * @return the server MAC secret, or null before the derivation
   */
  public SecretKey getServerMacSecret() {
    return serverMacSecret;
  }

  /**
   * @return the client key, or null before the derivation
   */
  public SecretKey getClientSecret() {
    return clientSecret;
  }

  /**
   * @return the server key, or null before the derivation
   */
  public SecretKey getServerSecret() {
    return serverSecret;
  }

  /**
   * @return the client IV
   */
  public byte[] getClientIV() {
    return clientIV;
  }

  /**
   * @return the server IV
   */
  public byte[] getServerIV() {
    return serverIV;
  }

}
