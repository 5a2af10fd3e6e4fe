/*
 * Generates AES, DES and DESede secret keys with the provider's key generators on SoftHSM2 and
 * proves each key usable by an encrypt and decrypt round trip in the provider's own cipher. For
 * AES it also reads the value length of the token object, both after init with a size and with no
 * init. It then expects an IV spec and a size of 100 bits to be refused.
 */
package iaik.pkcs.pkcs11.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import iaik.pkcs.pkcs11.objects.AESSecretKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.junit.jupiter.api.Test;

/**
 * Secret key generation on the token, with key sizes and the default init.
 */
class KeyGeneratorTest {

  /**
   * Thirty-two bytes: two AES blocks or four DES blocks, a whole number of blocks as NoPadding in
   * useInCipher needs.
   */
  private static final byte[] DATA = "two blocks of sixteen bytes each".getBytes();

  @Test
  void generatesTokenKeysTheCiphersUse() throws Exception {
    IAIKPkcs11 softHsm = TestTokens.softHsm();
    // -1 means no init call, so the generator falls back to its default key size.
    for (int size : new int[] { 256, -1 }) {
      KeyGenerator aes = KeyGenerator.getInstance("AES", softHsm);
      if (size > 0) {
        aes.init(size);
      }
      SecretKey key = aes.generateKey();
      useInCipher("AES", key);
      long valueLength = ((AESSecretKey) ((IAIKPKCS11SecretKey) key).getKeyObject()).getValueLen()
          .getLongValue();
      // The value length is in bytes, so 256 bits gives 32, and the uninitialised generator is
      // expected to make a 16-byte key.
      assertEquals((size > 0) ? size / 8 : 16, valueLength);
    }
    KeyGenerator des = KeyGenerator.getInstance("DES", softHsm);
    des.init(new SecureRandom());
    useInCipher("DES", des.generateKey());
    KeyGenerator desEde = KeyGenerator.getInstance("DESede", softHsm);
    desEde.init((AlgorithmParameterSpec) null);
    useInCipher("DESede", desEde.generateKey());
  }

  @Test
  void refusesForeignSpecsAndOddSizes() throws Exception {
    KeyGenerator aes = KeyGenerator.getInstance("AES", TestTokens.softHsm());
    assertThrows(InvalidAlgorithmParameterException.class,
        () -> aes.init(new IvParameterSpec(new byte[16])));
    // 100 is not an AES key size, and init(int) reports that with the unchecked
    // InvalidParameterException rather than the checked algorithm-parameter one.
    assertThrows(InvalidParameterException.class, () -> aes.init(100));
  }

  /** Encrypts and decrypts with the key on the token (SoftHSM2's keys are not extractable). */
  private static void useInCipher(String algorithm, SecretKey key) throws Exception {
    assertEquals(algorithm, key.getAlgorithm());
    Cipher cipher = Cipher.getInstance(algorithm + "/ECB/NoPadding", TestTokens.softHsm());
    cipher.init(Cipher.ENCRYPT_MODE, key);
    byte[] encrypted = cipher.doFinal(DATA);
    assertFalse(Arrays.equals(DATA, encrypted));
    cipher.init(Cipher.DECRYPT_MODE, key);
    assertArrayEquals(DATA, cipher.doFinal(encrypted));
  }
}
