package iaik.pkcs.pkcs11.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import iaik.pkcs.pkcs11.provider.hashes.Sha256Hash;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * Secure random from the token (and its seeded variant) and message digests on the token.
 */
class RandomAndDigestTest {

  @Test
  void tokenRandomAndSeededRandom() throws Exception {
    SecureRandom random = SecureRandom.getInstance("PKCS11", TestTokens.softHsm());
    random.setSeed(new byte[] { 1, 2, 3 });
    assertFalse(Arrays.equals(next(random), next(random)));
    assertEquals(16, random.generateSeed(16).length);

    // software generators seeded from the token: the same user seed still gives other bytes
    SecureRandom seeded1 = SecureRandom.getInstance("PKCS11Seeded", TestTokens.softHsm());
    SecureRandom seeded2 = SecureRandom.getInstance("PKCS11Seeded", TestTokens.softHsm());
    seeded1.setSeed(new byte[] { 1, 2, 3 });
    seeded2.setSeed(new byte[] { 1, 2, 3 });
    assertFalse(Arrays.equals(next(seeded1), next(seeded2)));
  }

  @Test
  void digestsEqualTheJdk() throws Exception {
    byte[] data = "the quick brown fox jumps over the lazy dog".getBytes();
    IAIKPkcs11.setEnableSoftwareDelegation(false); // on the token, not in software
    try {
      digests(data);
    } finally {
      IAIKPkcs11.setEnableSoftwareDelegation(true);
    }
  }

  private static void digests(byte[] data) throws Exception {
    for (String algorithm : new String[] { "SHA-1", "SHA-256" }) {
      MessageDigest token = MessageDigest.getInstance(algorithm, TestTokens.softHsm());
      MessageDigest jdk = MessageDigest.getInstance(algorithm);
      assertEquals(jdk.getDigestLength(), token.getDigestLength());
      token.update((byte) 7);
      token.update(data, 4, 15);
      jdk.update((byte) 7);
      jdk.update(data, 4, 15);
      assertArrayEquals(jdk.digest(), token.digest());
      token.update(data);
      token.reset();
      token.update(data);
      assertArrayEquals(jdk.digest(data), token.digest());
      // a digest right after another one hashes the empty message
      assertArrayEquals(jdk.digest(), token.digest());
    }
    // an engine given a token manager before its first use digests on that token
    Sha256Hash hash = new Sha256Hash();
    hash.setTokenManager(TestTokens.nss().getTokenManager());
    assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(data), hash.digest(data));
  }

  private static byte[] next(SecureRandom random) {
    byte[] bytes = new byte[32];
    random.nextBytes(bytes);
    return bytes;
  }
}
