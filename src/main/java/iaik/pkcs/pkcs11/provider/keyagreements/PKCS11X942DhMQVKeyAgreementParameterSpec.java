package iaik.pkcs.pkcs11.provider.keyagreements;

import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11DhPrivateKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11DhPublicKey;

import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * The parameter spec for an X9.42 Diffie-Hellman MQV key agreement.
 *
 */
public class PKCS11X942DhMQVKeyAgreementParameterSpec extends PKCS11X942Dh2KeyAgreementParameterSpec {

  /**
   * The additional public key used in the MQV key agreement.
   */
  private IAIKPKCS11DhPublicKey otherPublicKey;

  /**
   * Constructor with default values for key derivation type and other
   * information.
   *
   * @param tokenManager         the pkcs#11 token to work on.
   * @param keyTemplate          the key template for the derived key.
   * @param useROSession         whether to use a read-only session.
   * @param useUserSession       whether key agreement may require user role authorization.
   * @param basePublicKey        The public key corresponding to the private key which is used
   *                             for key agreement.
   * @param peerPublicKey        The public key of the peer.
   * @param hostPrivateKey       The private key of the host party.
   * @param otherPartyPublicKey  The public key of the other party.
   */
  public PKCS11X942DhMQVKeyAgreementParameterSpec(TokenManager tokenManager,
                                                  Key keyTemplate, boolean useROSession, boolean useUserSession,
                                                  PublicKey basePublicKey, PublicKey peerPublicKey, PrivateKey hostPrivateKey,
                                                  PublicKey otherPartyPublicKey) {
    // The superclass constructor runs first. The other-party key is checked only after it has
    // handled the base, peer and host keys.
    super(tokenManager, keyTemplate, useROSession, useUserSession,
            basePublicKey, peerPublicKey, hostPrivateKey);
    // The try/catch only lets the checked InvalidKeyException leave a constructor that declares no
    // exceptions. A null key fails the instanceof test and ends up here too.
    try {
      if (!(otherPartyPublicKey instanceof IAIKPKCS11DhPublicKey))
        throw new InvalidKeyException("key data must be of type IAIKPKCS11DhPublicKey");

      // Every constructor either sets this field to a non-null key or throws, so getPublicKey
      // never sees it as null.
      this.otherPublicKey = (IAIKPKCS11DhPublicKey) otherPartyPublicKey;
    } catch (Throwable ex) {
      throw sneakyThrow(ex);
    }
  }

  /**
   * Constructor with default values for key derivation type and other
   * information.
   *
   * @param keyTemplate          the key template for the derived key.
   * @param basePublicKey        The public key corresponding to the private key which is used
   *                             for key agreement.
   * @param peerPublicKey        The public key of the peer.
   * @param hostPrivateKey       The private key of the host party.
   * @param otherPartyPublicKey  The public key of the other party.
   */
  public PKCS11X942DhMQVKeyAgreementParameterSpec(Key keyTemplate,
                                                  PublicKey basePublicKey, PublicKey peerPublicKey, PrivateKey hostPrivateKey,
                                                  PublicKey otherPartyPublicKey) {

    // Same as the other constructor, without a session manager. The other-party key is checked
    // after super() returns.
    super(keyTemplate, basePublicKey, peerPublicKey, hostPrivateKey);
    try {
      if (!(otherPartyPublicKey instanceof IAIKPKCS11DhPublicKey))
        throw new InvalidKeyException("key data must be of type IAIKPKCS11DhPublicKey");

      this.otherPublicKey = (IAIKPKCS11DhPublicKey) otherPartyPublicKey;
    } catch (Throwable ex) {
      throw sneakyThrow(ex);
    }
  }


  /**
   * Constructor with no default values.
   *
   * @param tokenManager         the pkcs#11 token to work on.
   * @param keyTemplate          the key template for the derived key.
   * @param useROSession         whether to use a read-only session.
   * @param useUserSession       whether key agreement may require user role authorization.
   * @param keyDerivationType    The key derivation type to use.
   * @param otherInfo            The "other information" to use in the key agreement.
   * @param basePublicKey        The public key corresponding to the private key which is used
   *                             for key agreement.
   * @param peerPublicKey        The public key of the peer.
   * @param hostPrivateKey       The private key of the host party.
   * @param otherPartyPublicKey  The public key of the other party.
   */
  public PKCS11X942DhMQVKeyAgreementParameterSpec(TokenManager tokenManager,
                                                  Key keyTemplate, boolean useROSession, boolean useUserSession,
                                                  long keyDerivationType, byte[] otherInfo,
                                                  IAIKPKCS11DhPublicKey basePublicKey, IAIKPKCS11DhPublicKey peerPublicKey,
                                                  IAIKPKCS11DhPrivateKey hostPrivateKey, PublicKey otherPartyPublicKey) {

    super(tokenManager, keyTemplate, useROSession, useUserSession,
            basePublicKey, peerPublicKey, hostPrivateKey);
    try {
      // These are assigned after super() so they replace the default derivation type and other
      // information.
      this.keyDerivationType = keyDerivationType;
      this.otherInfo = otherInfo;

      // Only IAIKPKCS11DhPublicKey is accepted here. getPublicKey needs its getKeyObject method.
      if (!(otherPartyPublicKey instanceof IAIKPKCS11DhPublicKey))
        throw new InvalidKeyException("key data must be of type IAIKPKCS11DhPublicKey");

      this.otherPublicKey = (IAIKPKCS11DhPublicKey) otherPartyPublicKey;
    } catch (Throwable ex) {
      throw sneakyThrow(ex);
    }
  }

  /**
   * Constructor with no default values.
   *
   * @param keyTemplate          the key template for the derived key.
   * @param keyDerivationType    The key derivation type to use.
   * @param otherInfo            The "other information" to use in the key agreement.
   * @param basePublicKey        The public key corresponding to the private key which is used
   *                             for key agreement.
   * @param peerPublicKey        The public key of the peer.
   * @param hostPrivateKey       The private key of the host party.
   * @param otherPartyPublicKey  The public key of the other party.
   */
  public PKCS11X942DhMQVKeyAgreementParameterSpec(Key keyTemplate,
                                                  long keyDerivationType, byte[] otherInfo, IAIKPKCS11DhPublicKey basePublicKey,
                                                  IAIKPKCS11DhPublicKey peerPublicKey, IAIKPKCS11DhPrivateKey hostPrivateKey,
                                                  PublicKey otherPartyPublicKey) {

    super(keyTemplate, basePublicKey, peerPublicKey, hostPrivateKey);
    try {
      // These are set after super() returns, so they override the defaults the superclass
      // constructor left.
      this.keyDerivationType = keyDerivationType;
      this.otherInfo = otherInfo;

      if (!(otherPartyPublicKey instanceof IAIKPKCS11DhPublicKey))
        throw new InvalidKeyException("key data must be of type IAIKPKCS11DhPublicKey");

      this.otherPublicKey = (IAIKPKCS11DhPublicKey) otherPartyPublicKey;
    } catch (Throwable ex) {
      throw sneakyThrow(ex);
    }
  }

  /**
   * @return The key object of the other party's public key.
   */
  public iaik.pkcs.pkcs11.objects.Object getPublicKey() {
    // Returns the token object of the additional other-party key, not that of the peer key handed
    // to the superclass.
    return otherPublicKey.getKeyObject();
  }

  /**
   * Rethrows the given throwable without declaring it.
   */
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // Generics are erased, so the cast does nothing at run time. The original throwable propagates
    // with its own type, checked or not. The RuntimeException return type only lets callers write
    // "throw sneakyThrow(ex)".
    throw (T) thrown;
  }
}
