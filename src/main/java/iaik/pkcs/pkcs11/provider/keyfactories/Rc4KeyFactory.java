/*
 * Creates a new RC4 token key object holding the encoded bytes of the given SecretKeySpec as its
 * value, once the inherited checkKeySpec has run first; it reports RC4 as its mechanism and
 * accepts only RC4 in any letter case, rejecting null.
 */
package iaik.pkcs.pkcs11.provider.keyfactories;

import iaik.pkcs.pkcs11.objects.RC4SecretKey;

import java.security.spec.KeySpec;

import javax.crypto.spec.SecretKeySpec;

public class Rc4KeyFactory extends SecretKeyFactory {

  protected iaik.pkcs.pkcs11.objects.Object createKeyObject(KeySpec keySpec) {
    checkKeySpec(keySpec);

    RC4SecretKey keyObject = new RC4SecretKey();
    byte[] keyBytes = ((SecretKeySpec) keySpec).getEncoded();

    keyObject.getValue().setByteArrayValue(keyBytes);

    return keyObject;
  }

  protected String getMechanismName() {
    return "RC4";
  }

  protected boolean matchesAlgorithm(String algorithmName) {
    if (algorithmName != null) {
      return algorithmName.equalsIgnoreCase("RC4");
    } else {
      return false;
    }
  }

}
