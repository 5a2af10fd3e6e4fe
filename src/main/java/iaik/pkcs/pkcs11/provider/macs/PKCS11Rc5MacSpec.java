package iaik.pkcs.pkcs11.provider.macs;

import javax.crypto.spec.RC5ParameterSpec;

/**
 * The parameter spec for the RC5 MAC: the RC5 parameters (word size, rounds) and the MAC length.
 */
public class PKCS11Rc5MacSpec extends PKCS11MacSpec {

  /**
   * The RC5 parameters.
   */
  protected RC5ParameterSpec rc5ParameterSpec;

  /**
   * Creates a spec for the given RC5 parameters and MAC length.
   *
   * @param rc5ParameterSpec the RC5 parameters.
   * @param macLength the MAC length in bytes.
   */
  public PKCS11Rc5MacSpec(RC5ParameterSpec rc5ParameterSpec, int macLength) {
    super(macLength);
    this.rc5ParameterSpec = rc5ParameterSpec;
  }

  /**
   * @return the RC5 parameters.
   */
  public RC5ParameterSpec getRC5ParameterSpec() {
    return rc5ParameterSpec;
  }
}
