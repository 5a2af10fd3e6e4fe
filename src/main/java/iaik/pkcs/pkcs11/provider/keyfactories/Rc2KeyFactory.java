/*
 * Builds a new RC2 token key object from a SecretKeySpec by copying its encoded bytes into the
 * value attribute, after the inherited checkKeySpec runs; algorithm names match RC2 ignoring case,
 * and null never matches.
 */
package iaik.pkcs.pkcs11.provider.keyfactories;

import iaik.pkcs.pkcs11.objects.RC2SecretKey;

import java.security.spec.KeySpec;

import javax.crypto.spec.SecretKeySpec;

public class Rc2KeyFactory extends SecretKeyFactory {

  protected iaik.pkcs.pkcs11.objects.Object createKeyObject(KeySpec keySpec) {
    checkKeySpec(keySpec);

    RC2SecretKey keyObject = new RC2SecretKey();
    byte[] keyBytes = ((SecretKeySpec) keySpec).getEncoded();

    keyObject.getValue().setByteArrayValue(keyBytes);

    return keyObject;
  }

  protected String getMechanismName() {
    return "RC2";
  }

  protected boolean matchesAlgorithm(String algorithmName) {
    return (algorithmName != null) && algorithmName.equalsIgnoreCase("RC2");
  }
}
