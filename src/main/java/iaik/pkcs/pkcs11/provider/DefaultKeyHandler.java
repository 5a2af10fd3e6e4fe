package iaik.pkcs.pkcs11.provider;

import iaik.pkcs.pkcs11.Util;
import iaik.pkcs.pkcs11.objects.AESSecretKey;
import iaik.pkcs.pkcs11.objects.DES3SecretKey;
import iaik.pkcs.pkcs11.objects.DESSecretKey;
import iaik.pkcs.pkcs11.objects.DHPrivateKey;
import iaik.pkcs.pkcs11.objects.DHPublicKey;
import iaik.pkcs.pkcs11.objects.DSAPrivateKey;
import iaik.pkcs.pkcs11.objects.DSAPublicKey;
import iaik.pkcs.pkcs11.objects.KeyPair;
import iaik.pkcs.pkcs11.objects.X942DHPrivateKey;
import iaik.pkcs.pkcs11.objects.X942DHPublicKey;

import java.security.AlgorithmParameterGenerator;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.KeySpec;
import java.util.Hashtable;

import javax.crypto.SecretKey;
import javax.crypto.spec.DHParameterSpec;

/**
 * The project's own key handler, the default global key handler. Every handle method returns its
 * argument unchanged. The templates it gives are session objects (CKA_TOKEN false):
 * <ul>
 * <li>secret keys (AES, DES, DESede) may encrypt, decrypt, wrap, unwrap and derive; AES keys get
 * the value length of the key size (default 128 bits);</li>
 * <li>key pairs: DSA (default 2048 bits) signs and verifies; DH (default 2048 bits), X9.42 DH
 * ("DH/X9.42", default 2048 bits)
 * and KEA (default 1024 bits) derive. Private keys are private and sensitive. The domain
 * parameters of DSA, DH, X9.42 DH and KEA for a key size come from the delegate provider's
 * AlgorithmParameterGenerator (DSA parameters for DSA, X9.42 DH and KEA), and are generated once
 * per algorithm and size; a DSAParameterSpec (DHParameterSpec for DH) sets them instead.</li>
 * </ul>
 */
public class DefaultKeyHandler implements KeyHandler {

  /**
   * Domain parameters generated so far, by algorithm and key size ("DSA/2048" -> spec).
   */
  protected static Hashtable<String, AlgorithmParameterSpec> generatedParameters =
      new Hashtable<String, AlgorithmParameterSpec>();

  /**
   * Creates the default key handler.
   */
  public DefaultKeyHandler() {
  }

  /**
   * Returns the key unchanged.
   *
   * @see KeyHandler#handleCipherKey(String, int, Key)
   */
  public Key handleCipherKey(String algorithm, int opmode, Key key) {
    return key;
  }

  /**
   * Returns the key unchanged.
   *
   * @see KeyHandler#handleKeyAgreementKey(String, Key, AlgorithmParameterSpec)
   */
  public Key handleKeyAgreementKey(String algorithm, Key key, AlgorithmParameterSpec params) {
    return key;
  }

  /**
   * Returns the key unchanged.
   *
   * @see KeyHandler#handleKeyAgreementPhaseKey(String, Key)
   */
  public Key handleKeyAgreementPhaseKey(String algorithm, Key key) {
    return key;
  }

  /**
   * Returns the key spec unchanged.
   *
   * @see KeyHandler#handleKeyFactoryGeneratePrivate(String, KeySpec)
   */
  public KeySpec handleKeyFactoryGeneratePrivate(String algorithm, KeySpec keySpec) {
    return keySpec;
  }

  /**
   * Returns the key spec unchanged.
   *
   * @see KeyHandler#handleKeyFactoryGeneratePublic(String, KeySpec)
   */
  public KeySpec handleKeyFactoryGeneratePublic(String algorithm, KeySpec keySpec) {
    return keySpec;
  }

  /**
   * Returns the key unchanged.
   *
   * @see KeyHandler#handleKeyFactoryTranslateKey(String, Key)
   */
  public Key handleKeyFactoryTranslateKey(String algorithm, Key key) {
    return key;
  }

  /**
   * Returns the key spec unchanged.
   *
   * @see KeyHandler#handleSecretKeyFactoryGenerateSecret(String, KeySpec)
   */
  public KeySpec handleSecretKeyFactoryGenerateSecret(String algorithm, KeySpec keySpec) {
    return keySpec;
  }

  /**
   * Returns the key unchanged.
   *
   * @see KeyHandler#handleSecretKeyFactoryTranslateKey(String, SecretKey)
   */
  public SecretKey handleSecretKeyFactoryTranslateKey(String algorithm, SecretKey key) {
    return key;
  }

  /**
   * Returns the key unchanged.
   *
   * @see KeyHandler#handleSignatureKey(String, PrivateKey)
   */
  public PrivateKey handleSignatureKey(String algorithm, PrivateKey key) {
    return key;
  }

  /**
   * Returns the key unchanged.
   *
   * @see KeyHandler#handleVerificationKey(String, PublicKey)
   */
  public PublicKey handleVerificationKey(String algorithm, PublicKey key) {
    return key;
  }

  /**
   * Gets a session secret key template for the algorithm and key size (-1: the default size).
   *
   * @see KeyHandler#getKeyGeneratorTemplate(String, int)
   */
  public iaik.pkcs.pkcs11.objects.SecretKey getKeyGeneratorTemplate(String algorithm, int keysize) {
    iaik.pkcs.pkcs11.objects.SecretKey template;
    if ("AES".equalsIgnoreCase(algorithm)) {
      AESSecretKey aesKey = new AESSecretKey();
      aesKey.getValueLen().setLongValue(Long.valueOf(getValueLength(keysize, 128)));
      template = aesKey;
    } else if ("DES".equalsIgnoreCase(algorithm)) {
      template = new DESSecretKey();
    } else if ("DESede".equalsIgnoreCase(algorithm)) {
      template = new DES3SecretKey();
    } else {
      throw new InvalidParameterException("No key template for algorithm " + algorithm);
    }
    template.getToken().setBooleanValue(Boolean.FALSE);
    template.getEncrypt().setBooleanValue(Boolean.TRUE);
    template.getDecrypt().setBooleanValue(Boolean.TRUE);
    template.getWrap().setBooleanValue(Boolean.TRUE);
    template.getUnwrap().setBooleanValue(Boolean.TRUE);
    template.getDerive().setBooleanValue(Boolean.TRUE);
    return template;
  }

  /**
   * Gets the default secret key template if params is null.
   *
   * @see KeyHandler#getKeyGeneratorTemplate(String, AlgorithmParameterSpec)
   */
  public iaik.pkcs.pkcs11.objects.SecretKey getKeyGeneratorTemplate(String algorithm,
      AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
    if (params != null) {
      throw new InvalidAlgorithmParameterException("Unsupported parameters for a " + algorithm
          + " key generator: " + params.getClass().getName()
          + "; use null or a PKCS11KeyGenerationSpec.");
    }
    return getKeyGeneratorTemplate(algorithm, -1);
  }

  /**
   * Gets session key pair templates for the algorithm and key size (-1: the default size).
   *
   * @see KeyHandler#getKeyPairGeneratorTemplate(String, int)
   */
  public KeyPair getKeyPairGeneratorTemplate(String algorithm, int keysize) {
    try {
      String generatorAlgorithm;
      int defaultSize;
      if ("DH".equalsIgnoreCase(algorithm)) {
        generatorAlgorithm = "DH";
        defaultSize = 2048;
      } else if ("DSA".equalsIgnoreCase(algorithm) || "DH/X9.42".equalsIgnoreCase(algorithm)) {
        generatorAlgorithm = "DSA";
        defaultSize = 2048;
      } else if ("KEA".equalsIgnoreCase(algorithm)) {
        generatorAlgorithm = "DSA";
        defaultSize = 1024;
      } else {
        throw new InvalidParameterException("No key pair template for algorithm " + algorithm);
      }
      int size = (keysize == -1) ? defaultSize : keysize;
      return getKeyPairGeneratorTemplate(algorithm,
          getDomainParameters(generatorAlgorithm, size));
    } catch (InvalidAlgorithmParameterException ex) {
      throw new InvalidParameterException(ex.getMessage());
    }
  }

  /**
   * Gets session key pair templates with the given domain parameters (DSAParameterSpec for DSA,
   * KEA and X9.42 DH, DHParameterSpec for DH); null gives the templates of the default key size.
   *
   * @see KeyHandler#getKeyPairGeneratorTemplate(String, AlgorithmParameterSpec)
   */
  public KeyPair getKeyPairGeneratorTemplate(String algorithm, AlgorithmParameterSpec params)
      throws InvalidAlgorithmParameterException {
    if (params == null) {
      return getKeyPairGeneratorTemplate(algorithm, -1);
    }
    iaik.pkcs.pkcs11.objects.PublicKey publicKey;
    iaik.pkcs.pkcs11.objects.PrivateKey privateKey;
    boolean signatureKey = false;
    if (("DSA".equalsIgnoreCase(algorithm) || "KEA".equalsIgnoreCase(algorithm))
        && params instanceof DSAParameterSpec) {
      DSAParameterSpec dsaParams = (DSAParameterSpec) params;
      DSAPublicKey dsaPublicKey = new DSAPublicKey();
      dsaPublicKey.getPrime().setByteArrayValue(Util.unsignedBigIntergerToByteArray(dsaParams.getP()));
      dsaPublicKey.getSubprime().setByteArrayValue(Util.unsignedBigIntergerToByteArray(dsaParams.getQ()));
      dsaPublicKey.getBase().setByteArrayValue(Util.unsignedBigIntergerToByteArray(dsaParams.getG()));
      publicKey = dsaPublicKey;
      privateKey = new DSAPrivateKey();
      if ("KEA".equalsIgnoreCase(algorithm)) {
        publicKey.getKeyType().setLongValue(iaik.pkcs.pkcs11.objects.Key.KeyType.KEA);
        privateKey.getKeyType().setLongValue(iaik.pkcs.pkcs11.objects.Key.KeyType.KEA);
      } else {
        signatureKey = true;
      }
    } else if ("DH/X9.42".equalsIgnoreCase(algorithm) && params instanceof DSAParameterSpec) {
      DSAParameterSpec dsaParams = (DSAParameterSpec) params;
      X942DHPublicKey x942PublicKey = new X942DHPublicKey();
      x942PublicKey.getPrime().setByteArrayValue(Util.unsignedBigIntergerToByteArray(dsaParams.getP()));
      x942PublicKey.getSubprime().setByteArrayValue(Util.unsignedBigIntergerToByteArray(dsaParams.getQ()));
      x942PublicKey.getBase().setByteArrayValue(Util.unsignedBigIntergerToByteArray(dsaParams.getG()));
      publicKey = x942PublicKey;
      privateKey = new X942DHPrivateKey();
    } else if ("DH".equalsIgnoreCase(algorithm) && params instanceof DHParameterSpec) {
      DHParameterSpec dhParams = (DHParameterSpec) params;
      DHPublicKey dhPublicKey = new DHPublicKey();
      dhPublicKey.getPrime().setByteArrayValue(Util.unsignedBigIntergerToByteArray(dhParams.getP()));
      dhPublicKey.getBase().setByteArrayValue(Util.unsignedBigIntergerToByteArray(dhParams.getG()));
      DHPrivateKey dhPrivateKey = new DHPrivateKey();
      if (dhParams.getL() > 0) {
        dhPrivateKey.getValueBits().setLongValue(Long.valueOf(dhParams.getL()));
      }
      publicKey = dhPublicKey;
      privateKey = dhPrivateKey;
    } else {
      throw new InvalidAlgorithmParameterException("Unsupported parameters for a " + algorithm
          + " key pair generator: " + params.getClass().getName());
    }

    publicKey.getToken().setBooleanValue(Boolean.FALSE);
    privateKey.getToken().setBooleanValue(Boolean.FALSE);
    privateKey.getPrivate().setBooleanValue(Boolean.TRUE);
    privateKey.getSensitive().setBooleanValue(Boolean.TRUE);
    if (signatureKey) {
      publicKey.getVerify().setBooleanValue(Boolean.TRUE);
      privateKey.getSign().setBooleanValue(Boolean.TRUE);
    } else {
      privateKey.getDerive().setBooleanValue(Boolean.TRUE);
    }
    return new KeyPair(publicKey, privateKey);
  }

  /**
   * Gets the value length in bytes for a key size in bits.
   *
   * @param keysize The key size in bits, or -1.
   * @param defaultSize The size in bits to use for -1.
   * @return The value length in bytes.
   */
  protected int getValueLength(int keysize, int defaultSize) {
    int size = (keysize == -1) ? defaultSize : keysize;
    if (size <= 0 || size % 8 != 0) {
      throw new InvalidParameterException("Invalid key size: " + keysize);
    }
    return size / 8;
  }

  /**
   * Gets the delegate provider for parameter generation: the current provider instance's, else
   * the global one.
   *
   * @return The delegate provider.
   */
  protected DelegateProvider getDelegateProvider() {
    IAIKPkcs11 provider = IAIKPkcs11.getCurrentProviderInstance();
    return (provider != null) ? provider.getDelegateProvider() : IAIKPkcs11.getGlobalDelegateProvider();
  }

  /**
   * Gets domain parameters of the given size, generated once by the delegate provider's
   * AlgorithmParameterGenerator.
   *
   * @param algorithm "DSA" (DSAParameterSpec) or "DH" (DHParameterSpec).
   * @param keysize The size of the prime in bits.
   * @return The parameter spec.
   */
  protected AlgorithmParameterSpec getDomainParameters(String algorithm, int keysize) {
    String key = algorithm + "/" + keysize;
    synchronized (generatedParameters) {
      AlgorithmParameterSpec spec = generatedParameters.get(key);
      if (spec != null) {
        return spec;
      }
      AlgorithmParameterGenerator generator = getDelegateProvider().getAlgorithmParameterGenerator(algorithm);
      if (generator == null) {
        throw new IAIKPkcs11Exception("No delegate AlgorithmParameterGenerator for " + algorithm);
      }
      try {
        generator.init(keysize);
        AlgorithmParameters parameters = generator.generateParameters();
        if ("DH".equals(algorithm)) {
          spec = parameters.getParameterSpec(DHParameterSpec.class);
        } else {
          spec = parameters.getParameterSpec(DSAParameterSpec.class);
        }
      } catch (GeneralSecurityException ex) {
        throw new InvalidParameterException("Could not generate " + algorithm + " parameters of "
            + keysize + " bits: " + ex);
      }
      generatedParameters.put(key, spec);
      return spec;
    }
  }

}
