package iaik.pkcs.pkcs11.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import iaik.pkcs.pkcs11.provider.keyfactories.PKCS11KeySpec;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;
import java.security.Provider;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.Test;

/**
 * Secret key factories, key spec -> token secret key -> key spec.
 */
class SecretKeyFactoryTest {

  private static final byte[] VALUE = new byte[24];

  static {
    for (int i = 0; i < VALUE.length; i++) {
      VALUE[i] = (byte) (0x31 + 7 * i);
    }
  }

  /** The spec that makes a token key (default template and session settings). */
  private static PKCS11KeySpec spec(KeySpec keySpec) {
    return new PKCS11KeySpec(keySpec, null);
  }

  /** Makes a token key of the value through the factory and reads the value back. */
  private static SecretKey roundTrip(Provider provider, String algorithm, int length)
      throws Exception {
    SecretKeyFactory factory = SecretKeyFactory.getInstance(algorithm, provider);
    byte[] value = Arrays.copyOf(VALUE, length);
    SecretKey key = factory.generateSecret(spec(new SecretKeySpec(value, algorithm)));
    assertTrue(key instanceof IAIKPKCS11SecretKey, algorithm);
    SecretKeySpec back = (SecretKeySpec) factory.getKeySpec(key, SecretKeySpec.class);
    assertArrayEquals(value, back.getEncoded(), algorithm);
    return key;
  }

  @Test
  void secretKeysOnSoftHsmAndNss() throws Exception {
    Provider provider = TestTokens.softHsm();
    SecretKey aes = roundTrip(provider, "AES", 16);
    roundTrip(provider, "DES", 8);
    roundTrip(provider, "DESede", 24);
    for (String algorithm : new String[] {"CAST", "CAST3", "CAST128", "RC2", "RC4", "RC5"}) {
      roundTrip(TestTokens.nss(), algorithm, 8);
    }
    // the token key encrypts as the JDK does with the same value
    byte[] data = Arrays.copyOf(VALUE, 16);
    Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding", provider);
    cipher.init(Cipher.ENCRYPT_MODE, aes);
    Cipher jdk = Cipher.getInstance("AES/ECB/NoPadding", "SunJCE");
    jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(data, "AES"));
    assertArrayEquals(jdk.doFinal(data), cipher.doFinal(data));
  }

  @Test
  void specTypesAndSpecClasses() throws Exception {
    Provider provider = TestTokens.softHsm();
    SecretKeyFactory aes = SecretKeyFactory.getInstance("AES", provider);
    SecretKeyFactory des = SecretKeyFactory.getInstance("DES", provider);
    SecretKeyFactory desEde = SecretKeyFactory.getInstance("DESede", provider);
    // the DES specs of the JDK, both ways
    SecretKey desKey = des.generateSecret(spec(new DESKeySpec(VALUE)));
    assertArrayEquals(Arrays.copyOf(VALUE, 8),
        ((DESKeySpec) des.getKeySpec(desKey, DESKeySpec.class)).getKey());
    SecretKey desEdeKey = desEde.generateSecret(spec(new DESedeKeySpec(VALUE)));
    assertArrayEquals(VALUE,
        ((DESedeKeySpec) desEde.getKeySpec(desEdeKey, DESedeKeySpec.class)).getKey());
    // a 16-byte DESede value makes a two-key DES2 key, which a DESedeKeySpec can't hold
    SecretKey des2 = desEde.generateSecret(
        spec(new SecretKeySpec(Arrays.copyOf(VALUE, 16), "DESede")));
    assertArrayEquals(Arrays.copyOf(VALUE, 16), des2.getEncoded());
    assertThrows(InvalidKeySpecException.class,
        () -> desEde.getKeySpec(des2, DESedeKeySpec.class));

    // a spec of another algorithm or of another type
    assertThrows(InvalidKeySpecException.class,
        () -> aes.generateSecret(spec(new SecretKeySpec(new byte[8], "DES"))));
    assertThrows(InvalidKeySpecException.class,
        () -> des.generateSecret(spec(new DESedeKeySpec(VALUE))));
    assertThrows(InvalidKeySpecException.class,
        () -> aes.generateSecret(spec(new PKCS8EncodedKeySpec(VALUE))));
    // a spec class the factory doesn't offer
    assertThrows(InvalidKeySpecException.class, () -> des.getKeySpec(desKey, DESedeKeySpec.class));
    SecretKey aesKey = aes.generateSecret(spec(new SecretKeySpec(new byte[16], "AES")));
    assertThrows(InvalidKeySpecException.class, () -> aes.getKeySpec(aesKey, DESKeySpec.class));
  }
}
