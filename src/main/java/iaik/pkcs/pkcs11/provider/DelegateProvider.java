package iaik.pkcs.pkcs11.provider;

import java.security.AlgorithmParameterGenerator;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.util.Iterator;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;

/**
 * Gives the software engines this provider delegates to when a key is no token key (or the token
 * lacks a mechanism). Each getter takes the engine from the named provider if it is installed and
 * has the algorithm, else from the first installed provider that has it and is not an instance of
 * this project's provider ({@link IAIKPkcs11}). A getter returns null when no such provider has the
 * algorithm.
 */
public class DelegateProvider {

  /**
   * The name of the preferred provider, null for none.
   */
  protected String providerName;

  /**
   * Creates a delegate provider.
   *
   * @param providerName The name of the installed provider to take the engines from first, or
   *          null to take them from any installed provider other than this project's.
   */
  public DelegateProvider(String providerName) {
    this.providerName = providerName;
  }

  /**
   * Gets the name of the preferred provider.
   *
   * @return The name of the preferred provider, or null if there is none.
   */
  public String getProviderName() {
    return providerName;
  }

  /**
   * Gets a cipher engine.
   *
   * @param transformation The transformation, e.g. "AES/CBC/PKCS5Padding".
   * @return The cipher, or null if no provider has it.
   */
  public Cipher getCipher(String transformation) {
    return (Cipher) getEngine("Cipher", transformation);
  }

  /**
   * Gets a key agreement engine.
   *
   * @param algorithm The algorithm name.
   * @return The key agreement, or null if no provider has it.
   */
  public KeyAgreement getKeyAgreement(String algorithm) {
    return (KeyAgreement) getEngine("KeyAgreement", algorithm);
  }

  /**
   * Gets a key factory engine.
   *
   * @param algorithm The algorithm name; for "ECDSA", which the JDK names "EC", the "EC" key
   *          factory if no provider has "ECDSA".
   * @return The key factory, or null if no provider has it.
   */
  public KeyFactory getKeyFactory(String algorithm) {
    KeyFactory keyFactory = (KeyFactory) getEngine("KeyFactory", algorithm);
    if (keyFactory == null && "ECDSA".equals(algorithm)) {
      keyFactory = (KeyFactory) getEngine("KeyFactory", "EC");
    }
    return keyFactory;
  }

  /**
   * Gets a MAC engine.
   *
   * @param algorithm The algorithm name.
   * @return The MAC, or null if no provider has it.
   */
  public Mac getMac(String algorithm) {
    return (Mac) getEngine("Mac", algorithm);
  }

  /**
   * Gets a message digest engine.
   *
   * @param algorithm The algorithm name.
   * @return The message digest, or null if no provider has it.
   */
  public MessageDigest getMessageDigest(String algorithm) {
    return (MessageDigest) getEngine("MessageDigest", algorithm);
  }

  /**
   * Gets an algorithm parameters engine.
   *
   * @param algorithm The algorithm name.
   * @return The algorithm parameters, or null if no provider has them.
   */
  public AlgorithmParameters getParameters(String algorithm) {
    return (AlgorithmParameters) getEngine("AlgorithmParameters", algorithm);
  }

  /**
   * Gets an algorithm parameter generator engine.
   *
   * @param algorithm The algorithm name.
   * @return The algorithm parameter generator, or null if no provider has it.
   */
  public AlgorithmParameterGenerator getAlgorithmParameterGenerator(String algorithm) {
    return (AlgorithmParameterGenerator) getEngine("AlgorithmParameterGenerator", algorithm);
  }

  /**
   * Gets a secret key factory engine.
   *
   * @param algorithm The algorithm name.
   * @return The secret key factory, or null if no provider has it.
   */
  public SecretKeyFactory getSecretKeyFactory(String algorithm) {
    return (SecretKeyFactory) getEngine("SecretKeyFactory", algorithm);
  }

  /**
   * Gets a secure random engine.
   *
   * @param algorithm The algorithm name, or null for the default secure random of the installed
   *          providers (if that would be one of this project's, the first secure random of another
   *          provider).
   * @return The secure random, or null if no provider has it.
   */
  public SecureRandom getSecureRandom(String algorithm) {
    if (algorithm != null) {
      return (SecureRandom) getEngine("SecureRandom", algorithm);
    }
    SecureRandom random = new SecureRandom();
    if (!(random.getProvider() instanceof IAIKPkcs11)) {
      return random;
    }
    Provider[] providers = getCandidateProviders();
    for (int i = 0; i < providers.length; i++) {
      Iterator<Provider.Service> services = providers[i].getServices().iterator();
      while (services.hasNext()) {
        Provider.Service service = services.next();
        if ("SecureRandom".equals(service.getType())) {
          try {
            return SecureRandom.getInstance(service.getAlgorithm(), providers[i]);
          } catch (GeneralSecurityException ex) {
            // try the next one
          }
        }
      }
    }
    return null;
  }

  /**
   * Gets a signature engine.
   *
   * @param algorithm The algorithm name.
   * @return The signature, or null if no provider has it.
   */
  public Signature getSignature(String algorithm) {
    return (Signature) getEngine("Signature", algorithm);
  }

  /**
   * Gets the providers to ask, in order: the named provider (if installed), then every other
   * installed provider that is not an instance of this project's provider.
   *
   * @return The candidate providers.
   */
  protected Provider[] getCandidateProviders() {
    Vector<Provider> candidates = new Vector<Provider>();
    Provider preferred = (providerName != null) ? Security.getProvider(providerName) : null;
    if (preferred != null && !(preferred instanceof IAIKPkcs11)) {
      candidates.addElement(preferred);
    }
    Provider[] installed = Security.getProviders();
    for (int i = 0; i < installed.length; i++) {
      if (!(installed[i] instanceof IAIKPkcs11) && installed[i] != preferred) {
        candidates.addElement(installed[i]);
      }
    }
    Provider[] result = new Provider[candidates.size()];
    candidates.copyInto(result);
    return result;
  }

  /**
   * Gets an engine of the given type from the first candidate provider that has it.
   *
   * @param type The engine type, e.g. "Cipher".
   * @param algorithm The algorithm.
   * @return The engine, or null if no candidate provider has it.
   */
  protected Object getEngine(String type, String algorithm) {
    Provider[] providers = getCandidateProviders();
    for (int i = 0; i < providers.length; i++) {
      try {
        Object engine = getEngine(type, algorithm, providers[i]);
        if (engine != null) {
          return engine;
        }
      } catch (GeneralSecurityException ex) {
        // this provider does not have it, try the next one
      } catch (ProviderException ex) {
        // this provider failed to create it, try the next one
      }
    }
    return null;
  }

  /**
   * Gets an engine of the given type from the given provider.
   *
   * @param type The engine type, e.g. "Cipher".
   * @param algorithm The algorithm.
   * @param provider The provider.
   * @return The engine, or null.
   * @exception GeneralSecurityException If the provider does not have the algorithm.
   */
  protected Object getEngine(String type, String algorithm, Provider provider)
      throws GeneralSecurityException {
    if ("Cipher".equals(type)) {
      return Cipher.getInstance(algorithm, provider);
    } else if ("KeyAgreement".equals(type)) {
      return KeyAgreement.getInstance(algorithm, provider);
    } else if ("KeyFactory".equals(type)) {
      return KeyFactory.getInstance(algorithm, provider);
    } else if ("Mac".equals(type)) {
      return Mac.getInstance(algorithm, provider);
    } else if ("MessageDigest".equals(type)) {
      return MessageDigest.getInstance(algorithm, provider);
    } else if ("AlgorithmParameters".equals(type)) {
      return AlgorithmParameters.getInstance(algorithm, provider);
    } else if ("AlgorithmParameterGenerator".equals(type)) {
      return AlgorithmParameterGenerator.getInstance(algorithm, provider);
    } else if ("SecretKeyFactory".equals(type)) {
      return SecretKeyFactory.getInstance(algorithm, provider);
    } else if ("SecureRandom".equals(type)) {
      return SecureRandom.getInstance(algorithm, provider);
    } else if ("Signature".equals(type)) {
      return Signature.getInstance(algorithm, provider);
    }
    return null;
  }

}
