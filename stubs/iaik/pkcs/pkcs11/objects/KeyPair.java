// Stand-in for the outside PKCS#11 wrapper library: a generated key pair (read from the native
// module through JNA by Session.generateKeyPair).
package iaik.pkcs.pkcs11.objects;

/**
 * A public key and its private key.
 */
public class KeyPair {

  /** The public key. */
  protected PublicKey publicKey;

  /** The private key. */
  protected PrivateKey privateKey;

  /**
   * @param publicKey the public key
   * @param privateKey the private key
   */
  public KeyPair(PublicKey publicKey, PrivateKey privateKey) {
    this.publicKey = publicKey;
    this.privateKey = privateKey;
  }

  /**
   * @return the public key
   */
  public PublicKey getPublicKey() {
    return publicKey;
  }

  /**
   * @return the private key
   */
  public PrivateKey getPrivateKey() {
    return privateKey;
  }

}
