/*
 * EC Diffie-Hellman agreement that always uses cofactor derivation: support is checked for
 * CKM_ECDH1_COFACTOR_DERIVE, and the current spec is wrapped with the cofactor flag set before the
 * parent builds the mechanism. A spec that already asks for cofactor agreement is kept as it is.
 */
package iaik.pkcs.pkcs11.provider.keyagreements;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * Key agreement engine implementation for EC Diffie Hellman.
 *
 */

public class EcDhCoFactorKeyAgreement extends EcDhKeyAgreement {

  protected Mechanism[] getMechanisms() {
    if (mechanisms == null) {
      mechanisms = new Mechanism[1];
      mechanisms[0] = Mechanism.get(PKCS11Constants.CKM_ECDH1_COFACTOR_DERIVE);
    }
    return mechanisms;
  }

  protected Mechanism getMechanism() {
    if (!(spec instanceof PKCS11EcDHKeyAgreementParameterSpec) ||
            !((PKCS11EcDHKeyAgreementParameterSpec)spec).useCofactorAgreement()) {
      spec = new PKCS11EcDHKeyAgreementParameterSpec(spec, true);
    }
    return super.getMechanism();
  }

}
