/*
 * Diffie-Hellman key agreement on a PKCS#11 token using the CKM_DH_PKCS_DERIVE mechanism. It
 * builds on the inherited peerKey and phaseDone state. The key setters only check the key types,
 * and getMechanism builds the derive mechanism from the peer's public value once per completed
 * phase.
 */
package iaik.pkcs.pkcs11.provider.keyagreements;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.objects.DHPrivateKey;
import iaik.pkcs.pkcs11.objects.DHPublicKey;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.parameters.DHPkcsDeriveParameters;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.security.InvalidKeyException;

/**
 * Key agreement engine implementation for DiffieHellman.
 *
 */
public class DhKeyAgreement extends PKCS11KeyAgreement {

  protected static String algorithmName = "DiffieHellman";

  /**
   * Derive mechanism of the last completed phase; it is returned again until the next phase is
   * done.
   */
  protected Mechanism mechanism;

  protected Mechanism[] getMechanisms() {
    if (mechanisms == null) {
      mechanisms = new Mechanism[1];
      mechanisms[0] = Mechanism.get(PKCS11Constants.CKM_DH_PKCS_DERIVE);
    }
    return mechanisms;
  }

  protected String getAlgorithmName() {
    return algorithmName;
  }

  protected void setBaseKey(Key key) throws InvalidKeyException {
    if (key == null) {
      throw new NullPointerException("Argument \"key\" must not be null.");
    }
    if (!(key instanceof DHPrivateKey)) {
      throw new InvalidKeyException("key must be of instance DHPrivateKey.");
    }
  }

  protected void setPeerKey(Key key) throws InvalidKeyException {
    if (key == null) {
      throw new NullPointerException("Argument \"key\" must not be null.");
    }
    if (!(key instanceof DHPublicKey)) {
      throw new InvalidKeyException("key must be of instance DHPublicKey.");
    }
  }

  protected int getKeyLength(Key key) {
    // Byte length of the peer's prime, e.g. 256 for a 256-byte prime.
    return ((DHPublicKey) key).getPrime().getByteArrayValue().length;
  }

  protected Mechanism getMechanism() {
    // A new mechanism is built only after a phase; clearing the flag makes later calls reuse it. A
    // null peer key object leaves the mechanism without parameters.
    if (phaseDone) {
      Mechanism mech = Mechanism.get(PKCS11Constants.CKM_DH_PKCS_DERIVE);
      Key pKey = peerKey.getKeyObject();
      if (pKey != null) {
        byte[] keyValue = ((DHPublicKey) pKey).getValue().getByteArrayValue();
        mech.setParameters(new DHPkcsDeriveParameters(keyValue));
      }
      mechanism = mech;
      phaseDone = false;
    }
    return mechanism;
  }

}
