package iaik.pkcs.pkcs11.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import iaik.pkcs.pkcs11.provider.keyfactories.PKCS11KeySpec;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

/**
 * AES, DES, DESede and the null cipher, and the rules of the block ciphers, on
 * the token replacements; the results are compared with the JDK's ciphers.
 */
public class CipherTest {

  private static final byte[] DATA = new byte[48];

  static {
    new SecureRandom().nextBytes(DATA);
  }

  /**
   * Makes a token secret key of the given JDK key through the provider's key factory.
   */
  static SecretKey tokenKey(Provider provider, SecretKey jdkKey) throws Exception {
    return SecretKeyFactory.getInstance(jdkKey.getAlgorithm(), provider)
        .generateSecret(new PKCS11KeySpec(new SecretKeySpec(jdkKey.getEncoded(), jdkKey.getAlgorithm()), null));
  }

  static SecretKey jdkKey(String algorithm, int bits) throws Exception {
    KeyGenerator generator = KeyGenerator.getInstance(algorithm);
    generator.init(bits);
    return generator.generateKey();
  }

  /**
   * Encrypts and decrypts with the token in ECB/NoPadding, CBC/NoPadding (random IV) and
   * CBC/PKCS5Padding, each compared with the JDK.
   */
  private static void checkModes(Provider provider, String algorithm, int bits) throws Exception {
    SecretKey jdkKey = jdkKey(algorithm, bits);
    SecretKey key = tokenKey(provider, jdkKey);
    for (String transformation : new String[] {"/ECB/NoPadding", "/CBC/NoPadding", "/CBC/PKCS5Padding"}) {
      Cipher cipher = Cipher.getInstance(algorithm + transformation, provider);
      Cipher jdk = Cipher.getInstance(algorithm + transformation);
      cipher.init(Cipher.ENCRYPT_MODE, key);
      byte[] encrypted = cipher.doFinal(DATA);
      AlgorithmParameterSpec iv = null;
      if (transformation.startsWith("/CBC")) {
        // no IV given: a random one of block size, told by getIV and getParameters
        assertEquals(cipher.getBlockSize(), cipher.getIV().length);
        assertArrayEquals(cipher.getIV(),
            cipher.getParameters().getParameterSpec(IvParameterSpec.class).getIV());
        iv = new IvParameterSpec(cipher.getIV());
      }
      jdk.init(Cipher.ENCRYPT_MODE, jdkKey, iv);
      assertArrayEquals(jdk.doFinal(DATA), encrypted, transformation);
      cipher.init(Cipher.DECRYPT_MODE, key, iv);
      assertArrayEquals(DATA, cipher.doFinal(encrypted), transformation);
    }
  }

  /** AES encryption and decryption. */
  @Test
  public void aes() throws Exception {
    checkModes(TestTokens.softHsm(), "AES", 128);
  }

  /** DES and DESede encryption and decryption. */
  @Test
  public void desAndDesEde() throws Exception {
    checkModes(TestTokens.softHsm(), "DES", 56);
    checkModes(TestTokens.softHsm(), "DESede", 168);
  }

  /** The null cipher: output = input, in parts too. */
  @Test
  public void nullCipher() throws Exception {
    Cipher cipher = Cipher.getInstance("NULL", TestTokens.softHsm());
    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[16], "RAW"));
    byte[] head = cipher.update(DATA, 0, 5);
    assertArrayEquals(DATA, concat(head, cipher.doFinal(DATA, 5, DATA.length - 5)));
    ByteBuffer output = ByteBuffer.allocate(DATA.length);
    cipher.doFinal(ByteBuffer.allocateDirect(DATA.length).put(DATA).flip(), output);
    assertArrayEquals(DATA, output.array());
  }

  /**
   * An init while an operation is still active starts over.
   */
  @Test
  public void initAgainBeforeDoFinal() throws Exception {
    SecretKey jdkKey = jdkKey("AES", 128);
    SecretKey key = tokenKey(TestTokens.softHsm(), jdkKey);
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", TestTokens.softHsm());
    cipher.init(Cipher.ENCRYPT_MODE, key);
    IvParameterSpec iv = new IvParameterSpec(cipher.getIV());
    Cipher jdk = Cipher.getInstance("AES/CBC/PKCS5Padding");
    jdk.init(Cipher.ENCRYPT_MODE, jdkKey, iv);
    cipher.init(Cipher.DECRYPT_MODE, key, iv);
    assertArrayEquals(DATA, cipher.doFinal(jdk.doFinal(DATA)));
  }

  /**
   * Every getParameters holds the current IV: asked twice, after a new IV, and on a cipher
   * initialized with the parameters of another.
   */
  @Test
  public void parametersFollowTheIv() throws Exception {
    SecretKey key = tokenKey(TestTokens.softHsm(), jdkKey("AES", 128));
    Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding", TestTokens.softHsm());
    cipher.init(Cipher.ENCRYPT_MODE, key);
    byte[] encrypted = cipher.doFinal(DATA);
    cipher.getParameters();
    assertArrayEquals(cipher.getIV(), cipher.getParameters().getParameterSpec(IvParameterSpec.class).getIV());
    Cipher decryptor = Cipher.getInstance("AES/CBC/NoPadding", TestTokens.softHsm());
    decryptor.init(Cipher.DECRYPT_MODE, key, cipher.getParameters());
    assertArrayEquals(cipher.getIV(), decryptor.getParameters().getParameterSpec(IvParameterSpec.class).getIV());
    assertArrayEquals(DATA, decryptor.doFinal(encrypted));
    byte[] iv = new byte[16];
    cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
    assertArrayEquals(iv, cipher.getParameters().getParameterSpec(IvParameterSpec.class).getIV());
  }

  /**
   * Update/doFinal in parts gives what one doFinal gives (and the JDK).
   */
  @Test
  public void multiPartEqualsSinglePart() throws Exception {
    SecretKey jdkKey = jdkKey("AES", 128);
    SecretKey key = tokenKey(TestTokens.softHsm(), jdkKey);
    IvParameterSpec iv = new IvParameterSpec(new byte[16]);
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", TestTokens.softHsm());
    cipher.init(Cipher.ENCRYPT_MODE, key, iv);
    byte[] single = cipher.doFinal(DATA);
    byte[] parts = concat(cipher.update(DATA, 0, 7), cipher.update(DATA, 7, 20));
    parts = concat(parts, cipher.doFinal(DATA, 27, DATA.length - 27));
    assertArrayEquals(single, parts);
    Cipher jdk = Cipher.getInstance("AES/CBC/PKCS5Padding");
    jdk.init(Cipher.ENCRYPT_MODE, jdkKey, iv);
    assertArrayEquals(jdk.doFinal(DATA), single);
  }

  /**
   * The mistakes the ciphers refuse: an IV in ECB mode, a CBC decryption without IV, and a mode or
   * padding the table lacks.
   */
  @Test
  public void refusedUse() throws Exception {
    SecretKey key = tokenKey(TestTokens.softHsm(), jdkKey("AES", 128));
    Cipher ecb = Cipher.getInstance("AES/ECB/NoPadding", TestTokens.softHsm());
    assertThrows(InvalidAlgorithmParameterException.class,
        () -> ecb.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(new byte[16])));
    Cipher cbc = Cipher.getInstance("AES/CBC/NoPadding", TestTokens.softHsm());
    assertThrows(InvalidAlgorithmParameterException.class,
        () -> cbc.init(Cipher.DECRYPT_MODE, key, (AlgorithmParameterSpec) null));
    assertThrows(NoSuchPaddingException.class,
        () -> Cipher.getInstance("AES/ECB/PKCS5Padding", TestTokens.softHsm()));
    assertThrows(NoSuchAlgorithmException.class,
        () -> Cipher.getInstance("AES/OFB/NoPadding", TestTokens.softHsm()));
  }

  static byte[] concat(byte[] a, byte[] b) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.writeBytes(a == null ? new byte[0] : a);
    out.writeBytes(b == null ? new byte[0] : b);
    return out.toByteArray();
  }
}
