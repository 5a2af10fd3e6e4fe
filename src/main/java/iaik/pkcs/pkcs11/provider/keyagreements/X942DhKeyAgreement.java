package iaik.pkcs.pkcs11.provider.keyagreements;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.objects.DHPublicKey;
import iaik.pkcs.pkcs11.objects.X942DHPrivateKey;
import iaik.pkcs.pkcs11.objects.X942DHPublicKey;
import iaik.pkcs.pkcs11.parameters.X942DH1KeyDerivationParameters;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

/**
 * This class is the JCE implementation of a key agreement according to
 * ANSI-X9.42 using PKCS#11.
 *
 */
public class X942DhKeyAgreement extends PKCS11KeyAgreement {

  /**
   * The P11 mechanism used for this key agreement algorithm.
   */
  protected Mechanism p11Mechanism;

  /**
   * The algorithm name.
   */
  protected static String algorithmName = "DH/X9.42";

  /**
   * Initializes this <code>KeyAgreement</code> with the given key, parameters
   * and source of randomness.
   *
   * @param key    The party's private information.
   * @param spec   The parameters; must be a PKCS11X942DhKeyAgreementParameterSpec.
   * @param random The source of randomness.
   * @throws InvalidAlgorithmParameterException If the spec is null or not a
   *                                            PKCS11X942DhKeyAgreementParameterSpec.
   */
  protected void initFromKeyWithSpec(Key key, AlgorithmParameterSpec spec, SecureRandom random) {
    try {
      // This check runs before the superclass init so that getMechanism can later cast this.spec
      // to PKCS11X942DhKeyAgreementParameterSpec without a ClassCastException.
      if (spec == null || !(spec instanceof PKCS11X942DhKeyAgreementParameterSpec))
        throw new InvalidAlgorithmParameterException("params must be null or instance " +
                "of X942DhKeyAgreementParameterSpec");

      super.initFromKeyWithSpec(key, spec, random);
    } catch (Throwable ex) {
      throw sneakyThrow(ex);
    }
  }

  /**
   * @return The Mechanisms
   */
  protected Mechanism[] getMechanisms() {
    // The array is built on first use and cached in the inherited field. Later calls return the
    // same array.
    if (mechanisms == null) {
      mechanisms = new Mechanism[]{Mechanism.get(PKCS11Constants.CKM_X9_42_DH_DERIVE)};
    }
    return mechanisms;
  }

  /**
   * @return The algorithm name.
   */
  protected String getAlgorithmName() {
    return X942DhKeyAgreement.algorithmName;
  }

  /**
   * Sets the base private key.
   *
   * @param key the base private key.
   * @throws NullPointerException In case the key is <code>null</code>.
   * @throws InvalidKeyException  In case the key is not an instance of X942DHPrivateKey.
   */
  protected void setBaseKey(iaik.pkcs.pkcs11.objects.Key key) {
    try {
      // A null key gives NullPointerException and any other class gives InvalidKeyException. Both
      // are rethrown unchecked.
      if (key == null)
        throw new NullPointerException("Argument \"key\" must not be null.");
      if (!(key instanceof X942DHPrivateKey))
        throw new InvalidKeyException("key must be of instance X942DHPrivateKey.");
    } catch (Throwable ex) {
      throw sneakyThrow(ex);
    }
  }

  /**
   * Sets the peer's public key.
   *
   * @param key the peer's public key.
   * @throws NullPointerException In case the key is <code>null</code>.
   * @throws InvalidKeyException  In case the key is not an instance of X942DHPublicKey.
   */
  protected void setPeerKey(iaik.pkcs.pkcs11.objects.Key key) {
    try {
      if (key == null)
        throw new NullPointerException("Argument \"key\" must not be null.");
      if (!(key instanceof X942DHPublicKey))
        throw new InvalidKeyException("key must be of instance X942DHPublicKey.");
    } catch (Throwable ex) {
      throw sneakyThrow(ex);
    }
  }

  /**
   * @param key The key whose byte length has to be determined.
   * @return The byte length of the passed key, that is, the byte length of the
   * fixed prime.
   */
  protected int getKeyLength(iaik.pkcs.pkcs11.objects.Key key) {
    // The cast requires a DHPublicKey; any other key class throws ClassCastException. For example,
    // a 2048-bit prime stored as 256 bytes gives 256.
    return ((DHPublicKey) key).getPrime().getByteArrayValue().length;
  }

  /**
   * Returns the mechanism for the key derivation. After a phase has been done,
   * the mechanism is rebuilt with the key derivation parameters of the spec
   * and the peer's public value.
   *
   * @return The mechanism.
   */
  protected Mechanism getMechanism() {

    // The mechanism is rebuilt once per completed phase. Until the next phase, calls return the
    // cached mechanism, or null if none was built yet.
    if (phaseDone) {
      this.p11Mechanism = Mechanism.get(PKCS11Constants.CKM_X9_42_DH_DERIVE);

      iaik.pkcs.pkcs11.objects.Key peerPublicKey = this.peerKey.getKeyObject();

      // If the peer has no key object, the mechanism is returned without derive parameters.
      if (peerPublicKey != null) {
        byte[] otherPartyPublicKeyBytes =
                ((DHPublicKey) peerPublicKey).getValue().getByteArrayValue();

        // This cast holds because initFromKeyWithSpec accepts only this spec type.
        PKCS11X942DhKeyAgreementParameterSpec specWithKDF =
                (PKCS11X942DhKeyAgreementParameterSpec) this.spec;

        /*
         * setting the parameters...
         */
        X942DH1KeyDerivationParameters deriveParameters = new X942DH1KeyDerivationParameters(
                specWithKDF.getKeyDerivationFunctionType(), specWithKDF.getOtherInfo(),
                otherPartyPublicKeyBytes);

        this.p11Mechanism.setParameters(deriveParameters);
      }

      // Clearing the flag keeps repeated calls in the same phase from building new parameters.
      phaseDone = false;
    }
    return this.p11Mechanism;
  }

  /**
   * Rethrows the given throwable without declaring it.
   */
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // Generics are erased, so the original throwable propagates unchanged. The RuntimeException
    // return type only lets callers write "throw sneakyThrow(ex)".
    throw (T) thrown;
  }
}
