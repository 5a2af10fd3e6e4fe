/*
 * Tests the provider's key derivation generators. On SoftHSM2 a key is derived by encrypting data
 * with an AES, DES or DESede base key in ECB or CBC mode, and the result is checked against
 * SunJCE's encryption of the same data. On NSS an SSL 3.0 master key is derived from a pre-master
 * secret, followed by the key block, and both are checked against a Java version of the SSL 3.0
 * key expansion. Every derivation runs KeyGenerator.getInstance with a derivation name, then init
 * with a spec holding the base key, a template for the new key and the mechanism's data, then
 * generateKey. The last test shows generators refusing to run with no spec or with the wrong spec.
 */
package iaik.pkcs.pkcs11.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.objects.AESSecretKey;
import iaik.pkcs.pkcs11.objects.Attribute;
import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;
import iaik.pkcs.pkcs11.objects.DES3SecretKey;
import iaik.pkcs.pkcs11.objects.DESSecretKey;
import iaik.pkcs.pkcs11.objects.GenericSecretKey;
import iaik.pkcs.pkcs11.parameters.SSL3KeyMaterialOutParameters;
import iaik.pkcs.pkcs11.parameters.SSL3KeyMaterialParameters;
import iaik.pkcs.pkcs11.parameters.SSL3RandomDataParameters;
import iaik.pkcs.pkcs11.parameters.VersionParameters;
import iaik.pkcs.pkcs11.provider.keyfactories.PKCS11KeySpec;
import iaik.pkcs.pkcs11.provider.keygenerators.PKCS11AesCbcKeyDerivationSpec;
import iaik.pkcs.pkcs11.provider.keygenerators.PKCS11DesCbcKeyDerivationSpec;
import iaik.pkcs.pkcs11.provider.keygenerators.PKCS11EcbModeKeyDerivationSpec;
import iaik.pkcs.pkcs11.provider.keygenerators.PKCS11SSL3KeyAndMacDerivationParameterSpec;
import iaik.pkcs.pkcs11.provider.keygenerators.PKCS11SSL3MasterKeyDerivationSpec;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Ssl3KeyContainer;
import java.io.ByteArrayOutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.Test;

/**
 * Key derivation by encrypting data (SoftHSM2), SSL3 master key and key-and-MAC
 * derivation (NSS).
 */
class KeyDerivationTest {

  /**
   * DATA holds 3i + 1 for i = 0..31 (DATA[0] = 1, DATA[1] = 4, DATA[31] = 94), so the expected
   * values are the same on every run.
   */
  private static final byte[] DATA = new byte[32];

  static {
    for (int i = 0; i < DATA.length; i++) {
      DATA[i] = (byte) (3 * i + 1);
    }
  }

  /** A token key of the given value that may derive keys. */
  private static IAIKPKCS11SecretKey baseKey(Provider provider, String algorithm, byte[] value)
      throws Exception {
    // This template sets only CKA_DERIVE; the key value comes from the SecretKeySpec inside the
    // PKCS11KeySpec.
    iaik.pkcs.pkcs11.objects.SecretKey template = new iaik.pkcs.pkcs11.objects.SecretKey();
    template.getDerive().setBooleanValue(Boolean.TRUE);
    return (IAIKPKCS11SecretKey) SecretKeyFactory.getInstance(algorithm, provider)
        .generateSecret(new PKCS11KeySpec(new SecretKeySpec(value, algorithm), template));
  }

  /** A template of a derived key whose value the token reveals. */
  private static <T extends iaik.pkcs.pkcs11.objects.SecretKey> T readable(T template) {
    // The token returns CKA_VALUE, and so getEncoded has bytes, only if the key is extractable and
    // not sensitive.
    template.getExtractable().setBooleanValue(Boolean.TRUE);
    template.getSensitive().setBooleanValue(Boolean.FALSE);
    return template;
  }

  private static SecretKey derive(Provider provider, String algorithm, AlgorithmParameterSpec spec)
      throws Exception {
    KeyGenerator generator = KeyGenerator.getInstance(algorithm, provider);
    generator.init(spec);
    return generator.generateKey();
  }

  /**
   * Derives a key of the given length with the generator "name/mode" from a base key of the given
   * algorithm and checks it against the JDK's encryption of the data with the base key's value.
   */
  private static void checkEncryptData(String algorithm, String name, String mode, int length,
      iaik.pkcs.pkcs11.objects.SecretKey template) throws Exception {
    Provider provider = TestTokens.softHsm();
    // The key value is DATA[8..8+length) and the data is the first length bytes, so data and key
    // have the same length; for AES both are 16 bytes and the key is DATA[8..23].
    byte[] value = Arrays.copyOfRange(DATA, 8, 8 + length);
    IAIKPKCS11SecretKey base = baseKey(provider, algorithm, value);
    byte[] data = Arrays.copyOf(DATA, length);
    // The IV matches the cipher's block size: 16 bytes for AES, 8 for DES and DESede.
    byte[] iv = Arrays.copyOf(DATA, algorithm.equals("AES") ? 16 : 8);
    // ECB takes no IV; for CBC only AES has its own spec, and DES and DESede share the DES one.
    AlgorithmParameterSpec spec = mode.equals("ECB")
        ? new PKCS11EcbModeKeyDerivationSpec(base, template, data)
        : algorithm.equals("AES") ? new PKCS11AesCbcKeyDerivationSpec(base, template, iv, data)
        : new PKCS11DesCbcKeyDerivationSpec(base, template, iv, data);
    byte[] derived = derive(provider, name + "/" + mode, spec).getEncoded();

    // NoPadding works because the data lengths 16, 24 and 8 are all whole multiples of the block
    // size.
    Cipher cipher = Cipher.getInstance(algorithm + "/" + mode + "/NoPadding", "SunJCE");
    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(value, algorithm),
        mode.equals("ECB") ? null : new IvParameterSpec(iv));
    byte[] expected = cipher.doFinal(data);
    if (!algorithm.equals("AES")) {
      // the token sets the parity bits of a derived DES key
      for (int i = 0; i < expected.length; i++) {
        // Each byte keeps its top seven bits, and the low bit is set so that the number of ones is
        // odd: 0x06 has two ones, (2+1)%2 = 1, giving 0x07; 0x02 has one, (1+1)%2 = 0, so it stays
        // 0x02.
        expected[i] = (byte) ((expected[i] & 0xfe) | (Integer.bitCount(expected[i] & 0xfe) + 1) % 2);
      }
    }
    assertArrayEquals(expected, derived, name + "/" + mode);
  }

  @Test
  void encryptDataDerivationOnSoftHsm() throws Exception {
    AESSecretKey aes = readable(new AESSecretKey());
    // Only the AES template sets CKA_VALUE_LEN (16); the DES and DES3 key types have fixed
    // lengths.
    aes.getValueLen().setLongValue(16L);
    for (String mode : new String[] {"ECB", "CBC"}) {
      checkEncryptData("AES", "AESDerivation", mode, 16, aes);
      checkEncryptData("DESede", "DES3Derivation", mode, 24, readable(new DES3SecretKey()));
      checkEncryptData("DES", "DESDerivation", mode, 8, readable(new DESSecretKey()));
    }
  }

  /** SSL 3.0 key expansion: MD5(secret + SHA(label + secret + random1 + random2)) per block. */
  private static byte[] ssl3(byte[] secret, byte[] random1, byte[] random2, int length)
      throws Exception {
    // Block i uses a label of i+1 copies of 'A'+i ("A", "BB", "CCC", ...) and adds 16 MD5 bytes,
    // so 48 bytes take three blocks and 88 take six, with 96 cut down to 88.
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int i = 0; out.size() < length; i++) {
      byte[] label = new byte[i + 1];
      Arrays.fill(label, (byte) ('A' + i));
      MessageDigest sha = MessageDigest.getInstance("SHA-1", "SUN");
      for (byte[] part : new byte[][] {label, secret, random1, random2}) {
        sha.update(part);
      }
      MessageDigest md5 = MessageDigest.getInstance("MD5", "SUN");
      md5.update(secret);
      out.write(md5.digest(sha.digest()));
    }
    return Arrays.copyOf(out.toByteArray(), length);
  }

  @Test
  void ssl3MasterAndKeyAndMacDerivationOnNss() throws Exception {
    IAIKPkcs11 provider = TestTokens.nss();
    TokenManager tokenManager = provider.getTokenManager();
    byte[] preMaster = new byte[48];
    Arrays.fill(preMaster, (byte) 0x11);
    // The first two bytes hold version 3.0; the master derivation reports this version back
    // through the version parameters, which is checked after it.
    preMaster[0] = 3;
    preMaster[1] = 0;
    // the 48-byte pre-master secret, made through the wrapper
    GenericSecretKey preMasterTemplate = new GenericSecretKey();
    ((ByteArrayAttribute) preMasterTemplate.getAttributeTable().get(Attribute.VALUE))
        .setByteArrayValue(preMaster);
    preMasterTemplate.getDerive().setBooleanValue(Boolean.TRUE);
    // The pre-master object is created in a session from the token manager, and the session is
    // handed back once the key object wraps it.
    Session session = tokenManager.getSession(true);
    IAIKPKCS11SecretKey preMasterKey = IAIKPKCS11SecretKey.create(tokenManager,
        (iaik.pkcs.pkcs11.objects.SecretKey) session.createObject(preMasterTemplate));
    tokenManager.disposeSession(session);

    byte[] clientRandom = DATA.clone();
    byte[] serverRandom = DATA.clone();
    // The server random differs from the client random in its first byte, so swapping their order
    // changes the output: the master key uses client then server, and the key block uses server
    // then client.
    serverRandom[0] = 0x77;
    SSL3RandomDataParameters random = new SSL3RandomDataParameters(clientRandom, serverRandom);
    GenericSecretKey masterTemplate = readable(new GenericSecretKey());
    masterTemplate.getDerive().setBooleanValue(Boolean.TRUE);
    // The zeros are placeholders; the check below expects the token to have written the major
    // version 3 into them.
    VersionParameters version = new VersionParameters((byte) 0, (byte) 0);
    IAIKPKCS11SecretKey master = (IAIKPKCS11SecretKey) derive(provider, "SSLDerivation",
        new PKCS11SSL3MasterKeyDerivationSpec(preMasterKey, masterTemplate, random, version));
    assertArrayEquals(ssl3(preMaster, clientRandom, serverRandom, 48), master.getEncoded());
    assertEquals(3, version.toNativeStructure().getByte(0)); // the version written back

    GenericSecretKey keyTemplate = readable(new GenericSecretKey());
    keyTemplate.getValueLen().setLongValue(16L);
    // 160-bit MAC secrets, 128-bit keys and 64-bit IVs, not for export, give 2·20 + 2·16 + 2·8 =
    // 88 bytes; the two 8-byte arrays receive the IVs, and CKA_VALUE_LEN 16 above matches the
    // 128-bit keys.
    SSL3KeyMaterialParameters parameters = new SSL3KeyMaterialParameters(160, 128, 64, false,
        random, new SSL3KeyMaterialOutParameters(new byte[8], new byte[8]));
    IAIKPKCS11Ssl3KeyContainer keys = (IAIKPKCS11Ssl3KeyContainer) derive(provider,
        "SSL3KeyAndMacDerivation",
        new PKCS11SSL3KeyAndMacDerivationParameterSpec(master, keyTemplate, parameters));
    // key block: client and server MAC secrets, keys and IVs
    ByteArrayOutputStream keyBlock = new ByteArrayOutputStream();
    // The parts are joined in SSL 3.0 key block order, client before server, so the result can be
    // compared with a single expansion.
    for (byte[] part : new byte[][] {keys.getClientMacSecret().getEncoded(),
        keys.getServerMacSecret().getEncoded(), keys.getClientKey().getEncoded(),
        keys.getServerKey().getEncoded(), keys.getClientIV(), keys.getServerIV()}) {
      keyBlock.write(part);
    }
    assertArrayEquals(ssl3(master.getEncoded(), serverRandom, clientRandom, 88),
        keyBlock.toByteArray());
  }

  @Test
  void derivationNeedsItsDerivationSpec() throws Exception {
    Provider provider = TestTokens.softHsm();
    IAIKPKCS11SecretKey aes = baseKey(provider, "AES", new byte[16]);
    KeyGenerator generator = KeyGenerator.getInstance("AESDerivation/CBC", provider);
    // generateKey before init is refused, a null spec is refused, and init(128) is unsupported
    // because the derivation spec decides the key.
    assertThrows(IllegalStateException.class, generator::generateKey);
    assertThrows(InvalidAlgorithmParameterException.class,
        () -> generator.init((AlgorithmParameterSpec) null));
    assertThrows(UnsupportedOperationException.class, () -> generator.init(128));
    // a derivation spec of another mechanism
    assertThrows(InvalidAlgorithmParameterException.class,
        () -> generator.init(new PKCS11EcbModeKeyDerivationSpec(aes, null, new byte[16])));
    // The SSL master key generator likewise refuses a spec meant for encryption-based derivation.
    assertThrows(InvalidAlgorithmParameterException.class,
        () -> KeyGenerator.getInstance("SSLDerivation", provider)
            .init(new PKCS11EcbModeKeyDerivationSpec(aes, null, new byte[16])));
  }
}
