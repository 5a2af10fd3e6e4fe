package iaik.pkcs.pkcs11.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;

/**
 * The global key handler: every engine of this provider passes the keys and key specs it gets
 * through it, and the key generators take their default templates from it. The handler in use is
 * {@link IAIKPkcs11#getGlobalKeyHandler()}; the global property <code>globalKeyHandler</code> can
 * name a class implementing this interface (with a public no-argument constructor) to use instead
 * of {@link DefaultKeyHandler}.
 */
public interface KeyHandler {

  /**
   * Handles the key given to a cipher.
   *
   * @param algorithm The algorithm name of the cipher.
   * @param opmode The operation mode (Cipher.ENCRYPT_MODE, ...).
   * @param key The key given by the caller.
   * @return The key the cipher shall use.
   */
  public Key handleCipherKey(String algorithm, int opmode, Key key);

  /**
   * Handles the key given to a key agreement at init.
   *
   * @param algorithm The algorithm name of the key agreement.
   * @param key The key given by the caller.
   * @param params The parameters given by the caller, or null.
   * @return The key the key agreement shall use.
   */
  public Key handleKeyAgreementKey(String algorithm, Key key, AlgorithmParameterSpec params);

  /**
   * Handles the key given to a key agreement in doPhase.
   *
   * @param algorithm The algorithm name of the key agreement.
   * @param key The key given by the caller.
   * @return The key the key agreement shall use.
   */
  public Key handleKeyAgreementPhaseKey(String algorithm, Key key);

  /**
   * Handles the key spec given to a key factory for a private key.
   *
   * @param algorithm The algorithm name of the key factory.
   * @param keySpec The key spec given by the caller.
   * @return The key spec the key factory shall use.
   */
  public KeySpec handleKeyFactoryGeneratePrivate(String algorithm, KeySpec keySpec);

  /**
   * Handles the key spec given to a key factory for a public key.
   *
   * @param algorithm The algorithm name of the key factory.
   * @param keySpec The key spec given by the caller.
   * @return The key spec the key factory shall use.
   */
  public KeySpec handleKeyFactoryGeneratePublic(String algorithm, KeySpec keySpec);

  /**
   * Handles the key given to a key factory for translation.
   *
   * @param algorithm The algorithm name of the key factory.
   * @param key The key given by the caller.
   * @return The key the key factory shall translate.
   */
  public Key handleKeyFactoryTranslateKey(String algorithm, Key key);

  /**
   * Handles the key spec given to a secret key factory.
   *
   * @param algorithm The algorithm name of the secret key factory.
   * @param keySpec The key spec given by the caller.
   * @return The key spec the secret key factory shall use.
   */
  public KeySpec handleSecretKeyFactoryGenerateSecret(String algorithm, KeySpec keySpec);

  /**
   * Handles the key given to a secret key factory for translation.
   *
   * @param algorithm The algorithm name of the secret key factory.
   * @param key The key given by the caller.
   * @return The key the secret key factory shall translate.
   */
  public SecretKey handleSecretKeyFactoryTranslateKey(String algorithm, SecretKey key);

  /**
   * Handles the key given to a signature engine for signing.
   *
   * @param algorithm The algorithm name of the signature engine.
   * @param key The key given by the caller.
   * @return The key the signature engine shall use.
   */
  public PrivateKey handleSignatureKey(String algorithm, PrivateKey key);

  /**
   * Handles the key given to a signature engine for verifying.
   *
   * @param algorithm The algorithm name of the signature engine.
   * @param key The key given by the caller.
   * @return The key the signature engine shall use.
   */
  public PublicKey handleVerificationKey(String algorithm, PublicKey key);

  /**
   * Gets the template for generating a secret key of the given algorithm and size.
   *
   * @param algorithm The algorithm name of the key generator (e.g. "AES").
   * @param keysize The key size in bits, or -1 for the default size.
   * @return The template of the secret key to generate.
   */
  public iaik.pkcs.pkcs11.objects.SecretKey getKeyGeneratorTemplate(String algorithm, int keysize);

  /**
   * Gets the template for generating a secret key of the given algorithm with the given
   * parameters.
   *
   * @param algorithm The algorithm name of the key generator (e.g. "AES").
   * @param params The parameters given by the caller, null for the default template.
   * @return The template of the secret key to generate.
   * @exception InvalidAlgorithmParameterException If the parameters do not fit the algorithm.
   */
  public iaik.pkcs.pkcs11.objects.SecretKey getKeyGeneratorTemplate(String algorithm,
      AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException;

  /**
   * Gets the public and private key templates for generating a key pair of the given algorithm
   * and size.
   *
   * @param algorithm The algorithm name of the key pair generator (e.g. "DSA").
   * @param keysize The key size in bits, or -1 for the default size.
   * @return The templates of the key pair to generate.
   */
  public iaik.pkcs.pkcs11.objects.KeyPair getKeyPairGeneratorTemplate(String algorithm, int keysize);

  /**
   * Gets the public and private key templates for generating a key pair of the given algorithm
   * with the given parameters.
   *
   * @param algorithm The algorithm name of the key pair generator (e.g. "DSA").
   * @param params The parameters given by the caller, null for the default templates.
   * @return The templates of the key pair to generate.
   * @exception InvalidAlgorithmParameterException If the parameters do not fit the algorithm.
   */
  public iaik.pkcs.pkcs11.objects.KeyPair getKeyPairGeneratorTemplate(String algorithm,
      AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException;

}
