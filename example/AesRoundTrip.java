import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.keyfactories.PKCS11KeySpec;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Starts the provider on a PKCS#11 token, makes an AES key on the token through the provider's
 * AES key factory, and encrypts and decrypts the given text with it.
 * Arguments: the PKCS#11 module, the user PIN, the text.
 */
public class AesRoundTrip {

  public static void main(String[] args) throws Exception {
    Properties properties = new Properties();
    properties.setProperty("PKCS11_NATIVE_MODULE", args[0]);
    properties.setProperty("USER_PIN", args[1]);
    IAIKPkcs11 provider = new IAIKPkcs11(properties);
    Security.addProvider(provider);

    byte[] value = new byte[16];
    new SecureRandom().nextBytes(value);
    SecretKeyFactory factory = SecretKeyFactory.getInstance("AES", provider);
    Key key = factory.generateSecret(new PKCS11KeySpec(new SecretKeySpec(value, "AES"), null));

    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", provider);
    cipher.init(Cipher.ENCRYPT_MODE, key);
    byte[] encrypted = cipher.doFinal(args[2].getBytes(StandardCharsets.UTF_8));
    byte[] iv = cipher.getIV();
    System.out.println("encrypted: " + hex(encrypted));

    cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
    byte[] decrypted = cipher.doFinal(encrypted);
    System.out.println("decrypted: " + new String(decrypted, StandardCharsets.UTF_8));
  }

  private static String hex(byte[] data) {
    StringBuilder builder = new StringBuilder();
    for (byte b : data) {
      builder.append(String.format("%02x", b));
    }
    return builder.toString();
  }
}
