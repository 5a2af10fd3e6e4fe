package iaik.pkcs.pkcs11.provider.keyfactories;

import iaik.pkcs.pkcs11.objects.AESSecretKey;

import java.security.spec.KeySpec;

import javax.crypto.spec.SecretKeySpec;

/**
 * This class implements the JCE SecretKeyFactory used to create SecretKeys from
 * KeySpecs. The AES algorithm is supported.
 *
 */
public class AesKeyFactory extends SecretKeyFactory {

  /**
   * Generates a PKCS#11 AESSecretKey object from the given key spec. This spec
   * must be a javax.crypto.spec.SecretKeySpec containing the specified. AES
   * key value.
   *
   * @param keySpec The spec holding the key information.
   * @return The key object.
   * @throws NullPointerException      In case the keySpec is null.
   * @throws InvalidKeySpecException   In case the spec is not of the correct
   *                                   class or of the unsupported algorithm.
   */
  protected iaik.pkcs.pkcs11.objects.Object generateKeyObject(KeySpec keySpec) {
    // This must run before the cast below, which assumes the spec is a SecretKeySpec.
    checkKeySpec(keySpec);

    AESSecretKey aesSecretKey = new AESSecretKey();
    // getEncoded returns a copy. Its length is not checked here, so any byte count reaches the
    // token object.
    byte[] keyValue = ((SecretKeySpec) keySpec).getEncoded();
    aesSecretKey.getValue().setByteArrayValue(keyValue);

    return aesSecretKey;
  }

  /**
   * @return The algorithm name.
   */
  protected String getAlgorithmName() {
    return "AES";
  }

  /**
   * @param algorithmName The algorithm to test.
   * @return Returns <code>true></code> if the given algorithm name matches
   * the algorithm of this factory.
   */
  protected boolean matchesAlgorithm(String algorithmName) {
    // The match ignores case, so "aes" also matches. A null name gives false instead of an
    // exception.
    return algorithmName != null && algorithmName.equalsIgnoreCase("AES");
  }
}
