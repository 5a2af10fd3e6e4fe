/*
 * Turns PKCS#11-wrapped EC key specs into token keys and turns EC keys back into standard key
 * specs. Both create methods unwrap a PKCS11KeySpec and accept only the matching standard EC spec
 * inside it. They DER-encode the curve parameters with OID encoding switched on. They then hand
 * the encoded parameters, plus either the encoded public point or the private value's octet
 * string, to the inherited build methods. Each create call overwrites the shared keySpec field
 * with its argument, and curve errors surface as InvalidKeySpecException.
 */
package iaik.pkcs.pkcs11.provider.keyfactories;

import iaik.asn1.DerCoder;
import iaik.security.ec.common.ECParameterSpec;
import iaik.security.ec.common.Util;
import iaik.security.ec.errorhandling.InvalidCurveParameterSpecException;

import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

/**
 * SPI implementation of a key factory for EC keys. It extends {@link EcDsaKeyFactory} since most
 * functionality is the same - in this case only createPublicKey, createPrivateKey and convertToKeySpec vary.
 */
class PKCS11EcDsaKeyFactory extends EcDsaKeyFactory {

  /**
   * @see EcDsaKeyFactory#createPublicKey(KeySpec)
   */
  protected PublicKey createPublicKey(KeySpec keySpec) throws InvalidKeySpecException {
    if (keySpec == null) {
      throw new NullPointerException("Argument \"keySpec\" must not be null.");
    }
    // Anything other than the PKCS#11 wrapper is rejected with an unchecked exception rather than
    // InvalidKeySpecException, so callers catching only the checked type will not see it.
    if (!(keySpec instanceof PKCS11KeySpec)) {
      throw new IllegalArgumentException("Argument \"keySpec\" must be of instance iaik.pkcs.pkcs11.provider.keyfactories.PKCS11KeySpec.");
    }
    // The wrapper is stored in the inherited field before the inner spec is checked, so the field
    // is replaced even when this call then fails.
    this.keySpec = (PKCS11KeySpec) keySpec;

    KeySpec actualKeySpec = this.keySpec.getKeySpec();

    if (actualKeySpec instanceof ECPublicKeySpec) {
      
      // Set before encoding so that the parameter encoding below is produced with the OID setting;
      // the call goes to the class, not to one spec object.
      ECParameterSpec.setDefaultOIDEncoding(true);

      ECPublicKeySpec ecPublicKeySpec = (ECPublicKeySpec) actualKeySpec;

      byte[] ecDomainParams = null;
      byte[] w = null;
      try {
        ECParameterSpec ecParameterSpec = 
          ECParameterSpec.getParameterSpec(ecPublicKeySpec.getParams());
        ecDomainParams = DerCoder.encode(ecParameterSpec.toASN1Object());
        // The point W is converted by the curve resolved from the same parameters and then
        // DER-encoded, so both byte arrays describe the same curve.
        w = DerCoder.encode(ecParameterSpec.getCurve().toASN1Object(ecPublicKeySpec.getW()));
      } catch (InvalidCurveParameterSpecException ex) {
        throw new InvalidKeySpecException(ex);
      }

      return buildPublicKey(ecDomainParams, w);
    } else {
      throw new InvalidKeySpecException("The actual key " +

      "spec inside the given PKCS11KeySpec must be of type java.security.spec.X509EncodedKeySpec or java.security.spec.ECPublicKeySpec.");
    }
  }

  /**
   * @see EcDsaKeyFactory#createPrivateKey(KeySpec)
   */
  protected PrivateKey createPrivateKey(KeySpec keySpec) throws InvalidKeySpecException {
    if (keySpec == null) {
      throw new NullPointerException("Argument \"keySpec\" must not be null.");
    }
    if (!(keySpec instanceof PKCS11KeySpec)) {
      throw new IllegalArgumentException("Argument \"keySpec\" must be of instance iaik.pkcs.pkcs11.provider.keyfactories.PKCS11KeySpec.");
    }
    this.keySpec = (PKCS11KeySpec) keySpec;

    KeySpec actualKeySpec = this.keySpec.getKeySpec();

    if (actualKeySpec instanceof ECPrivateKeySpec) {
      
      ECParameterSpec.setDefaultOIDEncoding(true);

      ECPrivateKeySpec ecPrivateKeySpec = (ECPrivateKeySpec) actualKeySpec;

      byte[] ecDomainParams = null;
      byte[] s = null;
      try {
        ecDomainParams = DerCoder.encode(ECParameterSpec.getParameterSpec(ecPrivateKeySpec.getParams()).toASN1Object());
        // Only the scalar S is encoded here; the curve travels separately in ecDomainParams, as in
        // the public case where the point is passed apart from the parameters.
        s = Util.intToOctetString(ecPrivateKeySpec.getS(), -1);
      } catch (InvalidCurveParameterSpecException ex) {
        throw new InvalidKeySpecException(ex);
      }
      return buildPrivateKey(ecDomainParams, s);
    } else {
      throw new InvalidKeySpecException("The actual key " +
      "spec inside the given PKCS11KeySpec must be of type java.security.spec.PKCS8EncodedKeySpec or java.security.spec.ECPrivateKeySpec.");
    }
  }

  /**
   * @see EcDsaKeyFactory#convertToKeySpec(java.security.Key, Class)
   */
  protected KeySpec convertToKeySpec(Key key, Class keySpecClass) throws InvalidKeySpecException {
    if (key == null) {
      throw new NullPointerException("Argument \"key\" must not be null.");
    }
    if (keySpecClass == null) {
      throw new NullPointerException("Argument \"keySpecClass\" must not be null.");
    }

    // isAssignableFrom matches ECPublicKeySpec and its subclasses, but not a supertype such as
    // KeySpec, which falls through to the errors at the end.
    if (ECPublicKeySpec.class.isAssignableFrom(keySpecClass)) {
      if (key instanceof ECPublicKey) {
        ECPublicKey ecPublicKey = (ECPublicKey) key;
        return new ECPublicKeySpec(ecPublicKey.getW(), ecPublicKey.getParams());
      }
      throw new InvalidKeySpecException("For this factory, the key must be a IAIKPKCS11ECPublicKey or ECPublicKey to get a ECPublicKeySpec.");
    }

    if (ECPrivateKeySpec.class.isAssignableFrom(keySpecClass)) {
      if (key instanceof ECPrivateKey) {
        ECPrivateKey ecPrivateKey = (ECPrivateKey) key;
        return new ECPrivateKeySpec(ecPrivateKey.getS(), ecPrivateKey.getParams());
      } else {
        throw new InvalidKeySpecException(
            "For this factory, the key must be a IAIKPKCS11ECPrivatecKey or ECPrivateKey to get a ECPrivateKeySpec.");
      }
    }
    // No EC spec class was requested, so the message is picked only by whether the key is public
    // or not.
    if (key instanceof PublicKey) {
      throw new InvalidKeySpecException("The actual key " +

      "spec inside the given PKCS11KeySpec must be of type java.security.spec.X509EncodedKeySpec or java.security.spec.ECPublicKeySpec.");
    }
    throw new InvalidKeySpecException("The actual key " +
 
    "spec inside the given PKCS11KeySpec must be of type java.security.spec.PKCS8EncodedKeySpec or java.security.spec.ECPrivateKeySpec.");
  }
}
