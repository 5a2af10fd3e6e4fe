/*
 * EC Diffie-Hellman key agreement on a PKCS#11 token, choosing plain or cofactor ECDH1 derivation
 * from the spec. engineInit turns generic agreement specs into the EC spec before it calls the
 * base engine. The key setters only check key types, and getKeyLength takes the field size from
 * the peer's point. getMechanism builds the derive mechanism from the KDF type, the shared data
 * and the peer point once per completed phase, and returns the stored one until the next phase.
 */
package iaik.pkcs.pkcs11.provider.keyagreements;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.objects.ECDSAPrivateKey;
import iaik.pkcs.pkcs11.objects.ECDSAPublicKey;
import iaik.pkcs.pkcs11.parameters.EcDH1KeyDerivationParameters;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Key agreement engine implementation for EC Diffie Hellman.
 *
 */
public class EcDhKeyAgreement extends PKCS11KeyAgreement {

  /**
   * Derive mechanism of the last completed phase; it is reused until phaseDone is set again.
   */
  protected Mechanism mechanism;

  /**
   * Support is checked for plain ECDH1 derivation only; the cofactor subclass overrides this.
   */
  protected Mechanism[] getMechanisms() {
    if (mechanisms == null) {
      mechanisms = new Mechanism[1];
      mechanisms[0] = Mechanism.get(PKCS11Constants.CKM_ECDH1_DERIVE);
    }
    return mechanisms;
  }

  protected String getAlgorithmName() {
    return "ECDH";
  }

  protected void engineInit(java.security.Key key,
      AlgorithmParameterSpec spec, SecureRandom random)
      throws InvalidKeyException, InvalidAlgorithmParameterException {
    PKCS11EcDHKeyAgreementParameterSpec dhSpec;

    // The class is compared exactly, so only the two generic spec classes themselves are wrapped;
    // any other spec must be an EC spec or is rejected.
    if (spec.getClass().equals(PKCS11KeyAgreementSpec.class)
            || spec.getClass().equals(PKCS11KeyAgreementSpecWithKDF.class)) {
      dhSpec = new PKCS11EcDHKeyAgreementParameterSpec((PKCS11KeyAgreementSpec)spec);
    } else if (spec instanceof PKCS11EcDHKeyAgreementParameterSpec) {
      dhSpec = (PKCS11EcDHKeyAgreementParameterSpec)spec;
    } else {
      throw new InvalidAlgorithmParameterException("params must be " +
              "of intance" + PKCS11EcDHKeyAgreementParameterSpec.class.getName());
    }
    super.engineInit(key, dhSpec, random);
  }

  protected void setBaseKey(iaik.pkcs.pkcs11.objects.Key key)
      throws InvalidKeyException {
    if (key == null) {
      throw new NullPointerException("Argument \"key\" must not be null.");
    }
    if (!(key instanceof ECDSAPrivateKey)) {
      throw new InvalidKeyException(
          "key must be of instance ECDSAPrivateKey.");
    }
  }

  protected void setPeerKey(iaik.pkcs.pkcs11.objects.Key key)
      throws InvalidKeyException {
    if (key == null) {
      throw new NullPointerException("Argument \"key\" must not be null.");
    }
    if (!(key instanceof ECDSAPublicKey)) {
      throw new InvalidKeyException(
          "key must be of instance ECDSAPublicKey.");
    }
  }

  protected int getKeyLength(iaik.pkcs.pkcs11.objects.Key key) {
    // The field size in bytes, from the peer's point: a DER OCTET STRING of 04||X||Y.
    byte[] point = IAIKPKCS11Key.getOctetStringContent(((ECDSAPublicKey) key).getEcPoint().getByteArrayValue());
    // For example, a 65-byte point gives (65 - 1) / 2 = 32 bytes.
    return (point.length - 1) / 2;
  }

  protected Mechanism getMechanism() {
    // Runs only after a phase completes; clearing phaseDone makes later calls return the stored
    // mechanism.
    if (phaseDone) {
      PKCS11EcDHKeyAgreementParameterSpec dhSpec;
      Mechanism mech;
      // A generic spec held in spec is wrapped again here, so either kind yields an EC spec with
      // its cofactor flag, KDF type and shared data.
      if (spec.getClass().equals(PKCS11KeyAgreementSpec.class)
              || spec.getClass().equals(PKCS11KeyAgreementSpecWithKDF.class)) {
        dhSpec = new PKCS11EcDHKeyAgreementParameterSpec(spec);
      } else {
        dhSpec = (PKCS11EcDHKeyAgreementParameterSpec) spec;
      }
      // The cofactor flag of the spec picks the mechanism, so the plain class can also derive with
      // cofactor.
      if (dhSpec.useCofactorAgreement()) {
        mech = Mechanism.get(PKCS11Constants.CKM_ECDH1_COFACTOR_DERIVE);
      } else {
        mech = Mechanism.get(PKCS11Constants.CKM_ECDH1_DERIVE);
      }
      iaik.pkcs.pkcs11.objects.Key pKey = peerKey.getKeyObject();
      // Without a peer key object the mechanism carries no parameters.
      if (pKey != null) {
        // The point goes in its stored encoded form, while getKeyLength unwraps the octet string
        // first.
        byte[] keyValue = ((ECDSAPublicKey) pKey).getEcPoint().getByteArrayValue();
        mech.setParameters(new EcDH1KeyDerivationParameters(
            dhSpec.getKeyDerivationFunctionType(),
            dhSpec.getSharedData(), keyValue));
      }
      mechanism = mech;
      phaseDone = false;
    }
    return mechanism;
  }

}
