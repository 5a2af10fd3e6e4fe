package iaik.pkcs.pkcs11.provider.macs;

import iaik.pkcs.pkcs11.provider.spec.PKCS11Spec;

import java.security.spec.AlgorithmParameterSpec;

/**
 * The parameter spec for a PKCS#11 MAC: the length of the MAC to compute. A length other than
 * the MAC's default length makes the MAC use the general mechanism of its algorithm.
 */
public class PKCS11MacSpec extends PKCS11Spec implements AlgorithmParameterSpec {

  /**
   * The MAC length in bytes.
   */
  protected int macLength;

  /**
   * Creates a spec for the given MAC length.
   *
   * @param macLength the MAC length in bytes.
   */
  public PKCS11MacSpec(int macLength) {
    this.macLength = macLength;
  }
}
