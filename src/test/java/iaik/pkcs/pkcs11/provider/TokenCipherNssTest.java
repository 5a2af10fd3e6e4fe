package iaik.pkcs.pkcs11.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import iaik.pkcs.pkcs11.objects.AESSecretKey;
import iaik.pkcs.pkcs11.provider.ciphers.PKCS11UnwrapKeySpec;

import java.security.Key;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;

import org.junit.jupiter.api.Test;

/**
 * RC2 and unwrapping to a new token key on NSS softoken, compared with the JDK.
 */
public class TokenCipherNssTest {

  private static final byte[] DATA = new byte[40];

  static {
    new SecureRandom().nextBytes(DATA);
  }

  /**
   * RC2 with an RC2ParameterSpec (NSS refuses the standard RC2 ECB parameters, so CBC modes).
   */
  @Test
  public void rc2() throws Exception {
    SecretKey jdkKey = CipherTest.jdkKey("RC2", 128);
    SecretKey key = CipherTest.tokenKey(TestTokens.nss(), jdkKey);
    RC2ParameterSpec spec = new RC2ParameterSpec(128, new byte[] {1, 2, 3, 4, 5, 6, 7, 8});
    for (String transformation : new String[] {"RC2/CBC/NoPadding", "RC2/CBC/PKCS5Padding"}) {
      Cipher cipher = Cipher.getInstance(transformation, TestTokens.nss());
      cipher.init(Cipher.ENCRYPT_MODE, key, spec);
      byte[] encrypted = cipher.doFinal(DATA);
      Cipher jdk = Cipher.getInstance(transformation);
      jdk.init(Cipher.ENCRYPT_MODE, jdkKey, spec);
      assertArrayEquals(jdk.doFinal(DATA), encrypted, transformation);
      cipher.init(Cipher.DECRYPT_MODE, key, spec);
      assertArrayEquals(DATA, cipher.doFinal(encrypted), transformation);
    }
  }

  /**
   * Unwraps JDK-wrapped AES key bytes with a token AES key in CBC mode, once from the wrapped
   * key's algorithm and type and once with a PKCS11UnwrapKeySpec template; each new token key
   * then encrypts as the JDK does with the original bytes.
   */
  @Test
  public void unwrap() throws Exception {
    SecretKey jdkWrappingKey = CipherTest.jdkKey("AES", 128);
    SecretKey wrappingKey = CipherTest.tokenKey(TestTokens.nss(), jdkWrappingKey);
    SecretKey jdkKey = CipherTest.jdkKey("AES", 128);
    IvParameterSpec iv = new IvParameterSpec(new byte[16]);
    Cipher jdk = Cipher.getInstance("AES/CBC/NoPadding");
    jdk.init(Cipher.ENCRYPT_MODE, jdkWrappingKey, iv);
    byte[] wrapped = jdk.doFinal(jdkKey.getEncoded());

    AESSecretKey template = new AESSecretKey();
    template.getEncrypt().setBooleanValue(Boolean.TRUE);
    Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding", TestTokens.nss());
    cipher.init(Cipher.UNWRAP_MODE, wrappingKey, iv);
    Key plain = cipher.unwrap(wrapped, "AES", Cipher.SECRET_KEY);
    cipher.init(Cipher.UNWRAP_MODE, wrappingKey, new PKCS11UnwrapKeySpec(template, iv));
    Key templated = cipher.unwrap(wrapped, "AES", Cipher.SECRET_KEY);

    Cipher ecb = Cipher.getInstance("AES/ECB/NoPadding");
    ecb.init(Cipher.ENCRYPT_MODE, jdkKey);
    byte[] expected = ecb.doFinal(DATA, 0, 32);
    for (Key key : new Key[] {plain, templated}) {
      Cipher token = Cipher.getInstance("AES/ECB/NoPadding", TestTokens.nss());
      token.init(Cipher.ENCRYPT_MODE, key);
      assertArrayEquals(expected, token.doFinal(DATA, 0, 32));
    }
  }
}
