package iaik.pkcs.pkcs11.provider.keygenerators;

import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.provider.spec.PKCS11Spec;

import java.security.spec.AlgorithmParameterSpec;

/**
 * The spec for a PKCS#11 key generator: the template of the key to generate (its key type, size
 * and attributes such as CKA_TOKEN or CKA_SENSITIVE) and the session settings of
 * {@link PKCS11Spec}.
 */
public class PKCS11KeyGenerationSpec extends PKCS11Spec implements AlgorithmParameterSpec {

  /**
   * The template for the key to generate.
   */
  protected SecretKey keyTemplate;

  /**
   * Creates a spec with the given key template and the default session settings.
   *
   * @param keyTemplate the template for the key to generate.
   */
  public PKCS11KeyGenerationSpec(SecretKey keyTemplate) {
    this.keyTemplate = keyTemplate;
  }

  /**
   * @return the template for the key to generate.
   */
  public SecretKey getKeyTemplate() {
    return keyTemplate;
  }
}
