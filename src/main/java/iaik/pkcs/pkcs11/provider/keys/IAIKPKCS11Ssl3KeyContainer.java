package iaik.pkcs.pkcs11.provider.keys;

import iaik.pkcs.pkcs11.provider.TokenManager;

import javax.crypto.SecretKey;

/**
 * The key material of an SSL3 key and MAC derivation: the client and server MAC secrets, the
 * client and server keys (all on the token) and the client and server IVs. It has no encoding of
 * its own; use the getters.
 */
public class IAIKPKCS11Ssl3KeyContainer implements SecretKey {

  /**
   * The client MAC secret.
   */
  protected IAIKPKCS11SecretKey clientMacSecret;

  /**
   * The client key.
   */
  protected IAIKPKCS11SecretKey clientKey;

  /**
   * The client IV.
   */
  protected byte[] clientIV;

  /**
   * The server MAC secret.
   */
  protected IAIKPKCS11SecretKey serverMacSecret;

  /**
   * The server key.
   */
  protected IAIKPKCS11SecretKey serverKey;

  /**
   * The server IV.
   */
  protected byte[] serverIV;

  /**
   * Creates a container for the derived key material.
   *
   * @param tokenManager the token manager of the token holding the key objects.
   * @param clientMacSecret the client MAC secret key object.
   * @param clientKey the client key object (null if no key was derived).
   * @param clientIV the client IV (null or empty if none).
   * @param serverMacSecret the server MAC secret key object.
   * @param serverKey the server key object (null if no key was derived).
   * @param serverIV the server IV (null or empty if none).
   */
  public IAIKPKCS11Ssl3KeyContainer(TokenManager tokenManager,
      iaik.pkcs.pkcs11.objects.SecretKey clientMacSecret, iaik.pkcs.pkcs11.objects.SecretKey clientKey,
      byte[] clientIV, iaik.pkcs.pkcs11.objects.SecretKey serverMacSecret,
      iaik.pkcs.pkcs11.objects.SecretKey serverKey, byte[] serverIV) {
    this.clientMacSecret = IAIKPKCS11SecretKey.create(tokenManager, clientMacSecret);
    this.clientKey = IAIKPKCS11SecretKey.create(tokenManager, clientKey);
    this.clientIV = clientIV;
    this.serverMacSecret = IAIKPKCS11SecretKey.create(tokenManager, serverMacSecret);
    this.serverKey = IAIKPKCS11SecretKey.create(tokenManager, serverKey);
    this.serverIV = serverIV;
  }

  /**
   * @return the client MAC secret.
   */
  public IAIKPKCS11SecretKey getClientMacSecret() {
    return clientMacSecret;
  }

  /**
   * @return the client key, or null.
   */
  public IAIKPKCS11SecretKey getClientKey() {
    return clientKey;
  }

  /**
   * @return the client IV, or null.
   */
  public byte[] getClientIV() {
    return clientIV;
  }

  /**
   * @return the server MAC secret.
   */
  public IAIKPKCS11SecretKey getServerMacSecret() {
    return serverMacSecret;
  }

  /**
   * @return the server key, or null.
   */
  public IAIKPKCS11SecretKey getServerKey() {
    return serverKey;
  }

  /**
   * @return the server IV, or null.
   */
  public byte[] getServerIV() {
    return serverIV;
  }

  /**
   * @return "SSL3KeyMaterial".
   */
  public String getAlgorithm() {
    return "SSL3KeyMaterial";
  }

  /**
   * @return null; the container has no encoding.
   */
  public String getFormat() {
    return null;
  }

  /**
   * @return null; the container has no encoding.
   */
  public byte[] getEncoded() {
    return null;
  }
}
