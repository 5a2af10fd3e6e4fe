/*
 * Computes an RC5 MAC through a PKCS#11 token. initialize accepts an RC5ParameterSpec, directly or
 * wrapped in a PKCS11Rc5MacSpec, stores it and marks the parameters as pending. buildMechanism
 * then turns the stored spec into token parameters once and caches the resulting mechanism. The
 * MAC length from getMacSize decides which of the two mechanisms is built.
 */
package iaik.pkcs.pkcs11.provider.macs;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.parameters.RC5MacGeneralParameters;
import iaik.pkcs.pkcs11.parameters.RC5Parameters;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.RC5ParameterSpec;

/**
 * Implementation of RC5 keyed MacSpi.
 *
 */
public class Rc5Mac extends PKCS11Mac {

  protected static String algorithmName = "MacRC5";
  protected Mechanism currentMechanism;
  
  protected RC5ParameterSpec rc5Spec;
  protected boolean parametersPending;
  
  public Rc5Mac() {
    super(Mechanism.get(PKCS11Constants.CKM_RC5_MAC), Mechanism.get(PKCS11Constants.CKM_RC5_MAC_GENERAL), -1);
  }
  
  protected String getAlgorithmName() {
    return algorithmName;
  }
  
  /**
   * Precedence: an RC5 spec set by initialize wins over macSpec, which wins over the default
   * length. An RC5 spec gives half an RC5 block (of two words), one word in bytes.
   */
  protected int getMacSize() {
    // With a 32-bit word size the MAC is 32 / 8 = 4 bytes.
    if (null != rc5Spec)
      return rc5Spec.getWordSize() / 8;
    else if (null != macSpec)
      return macSpec.macLength;
    else
      return defaultMacLength;
  }
  
  protected void initialize(Key key, AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
    if (params instanceof RC5ParameterSpec) {
      rc5Spec = (RC5ParameterSpec) params;
    } else if (params instanceof PKCS11Rc5MacSpec) {
      rc5Spec = ((PKCS11Rc5MacSpec) params).getRC5ParameterSpec();
    } else {
      throw new InvalidAlgorithmParameterException("key must be of type javax.crypto.spec.RC5ParameterSpec or PKCS11Rc5MacSpec!");
    }
    // The flag tells buildMechanism to rebuild the mechanism from rc5Spec on its next call.
    parametersPending = true;
    try {
      super.initialize(key, params);
    } catch (InvalidAlgorithmParameterException ex) {
      // ignore
    }
  }
  
  protected Mechanism buildMechanism() {
    if (parametersPending) {
      int rounds = rc5Spec.getRounds();
      int wordSize = rc5Spec.getWordSize();

      RC5Parameters rc5Params;
      Mechanism mech;      
      // The MAC length here is rc5Spec's word size in bytes. If it equals the default length,
      // plain CKM_RC5_MAC suffices. Otherwise CKM_RC5_MAC_GENERAL carries the explicit length.
      if (defaultMacLength == getMacSize()) {
        rc5Params = new RC5Parameters(wordSize, rounds);
        mech = Mechanism.get(PKCS11Constants.CKM_RC5_MAC);
      } else {
        rc5Params = new RC5MacGeneralParameters(wordSize, rounds, getMacSize());
        mech = Mechanism.get(PKCS11Constants.CKM_RC5_MAC_GENERAL);
      }
      // Clearing the flag makes later calls reuse the cached mechanism until initialize runs
      // again.
      parametersPending = false;
      mech.setParameters(rc5Params);
      
      currentMechanism = mech;
    }
    return currentMechanism;
  }
}
