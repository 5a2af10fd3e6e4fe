/*
 * Turns a SecretKeySpec into a new RC5 token key object whose value attribute is the spec's
 * encoded bytes, calling the inherited checkKeySpec before the cast; names match only RC5,
 * case-insensitively, and null gives false.
 */
package iaik.pkcs.pkcs11.provider.keyfactories;

import iaik.pkcs.pkcs11.objects.RC5SecretKey;

import java.security.spec.KeySpec;

import javax.crypto.spec.SecretKeySpec;

public class Rc5KeyFactory extends SecretKeyFactory {

  protected iaik.pkcs.pkcs11.objects.Object createKeyObject(KeySpec keySpec) {
    checkKeySpec(keySpec);

    RC5SecretKey keyObject = new RC5SecretKey();
    byte[] keyBytes = ((SecretKeySpec) keySpec).getEncoded();
    keyObject.getValue().setByteArrayValue(keyBytes);

    return keyObject;
  }

  protected String getMechanismName() {
    return "RC5";
  }

  protected boolean matchesAlgorithm(String algorithmName) {
    return (algorithmName != null) && algorithmName.equalsIgnoreCase("RC5");
  }
}
