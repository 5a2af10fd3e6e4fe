package iaik.pkcs.pkcs11.provider.keyfactories;

import iaik.pkcs.pkcs11.objects.CAST128SecretKey;

import java.security.spec.KeySpec;

import javax.crypto.spec.SecretKeySpec;

/**
 * The class <code>Cast128KeyFactory</code>.
 *
 */
public class Cast128KeyFactory extends SecretKeyFactory {

    /**
   * Default constructor.
   */
  public Cast128KeyFactory() {}

  /**
   * Generates a PKCS#11 CAST128SecretKey object from the given key spec. This spec
   * must be a javax.crypto.spec.SecretKeySpec containing the specified. CAST128
   * key value.
   *
   * @param keySpec The spec holding the key information.
   * @return the PKCS#11 CAST128SecretKey object.
   * @throws NullPointerException      In case the keySpec is null.
   * @throws InvalidKeySpecException   In case the spec is not of the correct
   *                                   class or of the unsupported algorithm.
   */
    protected iaik.pkcs.pkcs11.objects.Object generateKeyObject(KeySpec keySpec) {
    // This must run before the cast below, which assumes the spec is a SecretKeySpec.
    checkKeySpec(keySpec);

    CAST128SecretKey secretKey = new CAST128SecretKey();
    // getEncoded returns a copy. Its length is not checked here, so any byte count is written into
    // the CAST128 key object.
    byte[] keyValue = ((SecretKeySpec) keySpec).getEncoded();
    secretKey.getValue().setByteArrayValue(keyValue);

    return secretKey;
  }

  /**
   * Return the name of the algorithm.
   * @return the name of the algorithm
   */
  protected String getAlgorithmName() {
    return "CAST128";
  }

  /**
   * @param algorithmName The algorithm to test.
   * @return Returns <code>true></code> if the given algorithm name matches
   * the algorithm of this factory.
   */
  protected boolean matchesAlgorithm(String algorithmName) {
    // The match ignores case, so "cast128" also matches. A null name gives false. "CAST" alone
    // does not match.
    return algorithmName != null && algorithmName.equalsIgnoreCase("CAST128");
  }
}
