package iaik.pkcs.pkcs11.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.security.Provider;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.junit.jupiter.api.Test;

/**
 * A token key wrapped with a token key in CBC mode; the JDK's decryption of the wrapped
 * bytes gives the wrapped key's value.
 */
public class WrapTest {

  private static void checkWrap(Provider provider, String algorithm, int bits, int blockSize) throws Exception {
    SecretKey jdkWrappingKey = CipherTest.jdkKey(algorithm, bits);
    SecretKey wrappingKey = CipherTest.tokenKey(provider, jdkWrappingKey);
    SecretKey jdkKey = CipherTest.jdkKey("AES", 128);
    SecretKey key = CipherTest.tokenKey(provider, jdkKey);
    IvParameterSpec iv = new IvParameterSpec(new byte[blockSize]);

    Cipher cipher = Cipher.getInstance(algorithm + "/CBC/NoPadding", provider);
    cipher.init(Cipher.WRAP_MODE, wrappingKey, iv);
    byte[] wrapped = cipher.wrap(key);
    Cipher jdk = Cipher.getInstance(algorithm + "/CBC/NoPadding");
    jdk.init(Cipher.DECRYPT_MODE, jdkWrappingKey, iv);
    assertArrayEquals(jdkKey.getEncoded(), jdk.doFinal(wrapped), algorithm);
  }

  /**
   * AES/CBC on SoftHSM2; DES/CBC on NSS (SoftHSM2 wraps with no DES mechanism: CKR_MECHANISM_INVALID).
   */
  @Test
  public void wrap() throws Exception {
    checkWrap(TestTokens.softHsm(), "AES", 128, 16);
    checkWrap(TestTokens.nss(), "DES", 56, 8);
  }
}
