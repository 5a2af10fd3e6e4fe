/*
 * Tests the provider's token key store on the SoftHSM2 token. Entries set through the shared
 * provider's store reach the token on updateKeystore. A second provider, made from the same
 * properties, loads its own store and checks those entries against the JDK by encrypting and
 * verifying signatures. Deletes through either store are seen by the other. The shared provider's
 * state carries across tests and steps, so the order of steps within a test matters.
 */
package iaik.pkcs.pkcs11.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.SessionInfo;
import iaik.pkcs.pkcs11.State;
import iaik.pkcs.pkcs11.provider.keyfactories.PKCS11KeySpec;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

/**
 * The token as a KeyStore.
 */
class TokenKeyStoreTest {

  /**
   * Exactly 16 bytes, one AES block, so AES/ECB/NoPadding takes it whole; it also serves as a
   * 128-bit AES key value below.
   */
  private static final byte[] DATA = "sixteen byte blk".getBytes();

  @Test
  void storesKeysAndCertificatesOnTheToken() throws Exception {
    KeyStore pkcs12 = makeEcKeyWithCertificate();
    PrivateKey ecKey = (PrivateKey) pkcs12.getKey("ec", "changeit".toCharArray());
    Certificate certificate = pkcs12.getCertificate("ec");
    SecretKeySpec aesKey = new SecretKeySpec("0123456789abcdef".getBytes(), "AES");
    // The nanoTime suffixes keep these aliases apart from entries that other tests or runs leave
    // on the same token.
    String aes = "aes-" + System.nanoTime();
    String ec = "ec-" + System.nanoTime();

    TokenKeyStore store = TestTokens.softHsm().getTokenKeyStore();
    store.setKeyEntry(aes, aesKey, null, null);
    store.setKeyEntry(ec, ecKey, null, new Certificate[] { certificate });
    store.updateKeystore();
    assertTrue(store.containsAlias(aes)); // read again from the token

    // This provider has its own store, which reads only the token's objects on load, so finding
    // both aliases shows the entries were written to the token and not just held in memory.
    IAIKPkcs11 other = new IAIKPkcs11(TestTokens.softHsmProperties());
    KeyStore otherStore = KeyStore.getInstance(TokenKeyStore.KEYSTORE_TYPE, other);
    otherStore.load(null, null);
    List<String> aliases = Collections.list(otherStore.aliases());
    assertTrue(aliases.contains(aes) && aliases.contains(ec), aliases.toString());
    Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding", other);
    cipher.init(Cipher.ENCRYPT_MODE, otherStore.getKey(aes, null));
    Cipher jdk = Cipher.getInstance("AES/ECB/NoPadding");
    jdk.init(Cipher.ENCRYPT_MODE, aesKey);
    // Equal ciphertexts under the same key bytes show the token key holds the original value.
    assertArrayEquals(jdk.doFinal(DATA), cipher.doFinal(DATA));

    Key tokenEcKey = otherStore.getKey(ec, null);
    Signature signer = Signature.getInstance("SHA256withECDSAinP1363Format", other);
    signer.initSign((PrivateKey) tokenEcKey);
    signer.update(DATA);
    Signature verifier = Signature.getInstance("SHA256withECDSAinP1363Format");
    // The JDK verifies with the certificate's public key, so success shows the stored private key
    // matches the certificate stored with it.
    verifier.initVerify(certificate);
    verifier.update(DATA);
    assertTrue(verifier.verify(signer.sign()));
    assertEquals(certificate, otherStore.getCertificate(ec));
    assertArrayEquals(new Certificate[] { certificate }, otherStore.getCertificateChain(ec));

    otherStore.deleteEntry(aes);
    // store(null, null) is what makes the delete take effect on the token before the first store
    // is asked.
    otherStore.store(null, null);
    assertFalse(store.containsAlias(aes)); // told by the other provider's store
    assertTrue(store.isKeyEntry(ec));

    // Logging out drops the shared provider to a public read-only session, which the block below
    // checks; the private EC key is then no key entry of this store, yet deleting and updating
    // still remove its alias.
    store.logout();
    Session session = TestTokens.softHsm().getTokenManager().getSession(false);
    try {
      SessionInfo info = session.getSessionInfo();
      assertFalse(info.isRwSession());
      assertFalse(State.RO_USER_FUNCTIONS.equals(info.getState())); // so CKS_RO_PUBLIC_SESSION
    } finally {
      // Disposed in finally so the session goes back to the token manager even when an assertion
      // fails.
      TestTokens.softHsm().getTokenManager().disposeSession(session);
    }
    assertFalse(store.isKeyEntry(ec));
    store.deleteEntry(ec);
    store.updateKeystore();
    assertFalse(store.containsAlias(ec));
  }

  @Test
  void copiesSessionKeysOfTheTokenToTokenObjects() throws Exception {
    KeyGenerator generator = KeyGenerator.getInstance("AES", TestTokens.softHsm());
    // Generated on the token as a session key, so the store must copy it to a token object for the
    // second provider to find it.
    SecretKey sessionKey = generator.generateKey();
    String alias = "generated-" + System.nanoTime();
    TokenKeyStore store = TestTokens.softHsm().getTokenKeyStore();
    store.setKeyEntry(alias, sessionKey, null, null);
    store.updateKeystore();

    KeyStore otherStore = KeyStore.getInstance(TokenKeyStore.KEYSTORE_TYPE,
        new IAIKPkcs11(TestTokens.softHsmProperties()));
    otherStore.load(null, null);
    Key tokenKey = otherStore.getKey(alias, null);
    assertArrayEquals(encrypt(sessionKey), encrypt(tokenKey));
    // Deleting and storing removes the entry so it does not stay on the token after the test.
    otherStore.deleteEntry(alias);
    otherStore.store(null, null);
  }

  /**
   * A load reads the token while the sessions of collected session keys are closed: their
   * objects are no entries, the token's objects are all read.
   */
  @Test
  void loadsWhileSessionKeysAreCollected() throws Exception {
    String alias = "kept-" + System.nanoTime();
    TokenKeyStore tokenStore = TestTokens.softHsm().getTokenKeyStore();
    tokenStore.setKeyEntry(alias, new SecretKeySpec(DATA, "AES"), null, null);
    tokenStore.updateKeystore();
    SecretKeyFactory factory = SecretKeyFactory.getInstance("AES", TestTokens.softHsm());
    // Each round leaves 40 unreferenced session keys; System.gc gives their collection a chance to
    // run before the load, and five rounds repeat that timing.
    for (int round = 0; round < 5; round++) {
      for (int i = 0; i < 40; i++) {
        factory.generateSecret(new PKCS11KeySpec(new SecretKeySpec(DATA, "AES"), null));
      }
      System.gc();
      KeyStore store = KeyStore.getInstance(TokenKeyStore.KEYSTORE_TYPE, TestTokens.softHsm());
      store.load(null, TestTokens.USER_PIN.toCharArray());
      assertTrue(Collections.list(store.aliases()).contains(alias));
    }
    tokenStore.deleteEntry(alias);
    tokenStore.updateKeystore();
  }

  private static byte[] encrypt(Key key) throws Exception {
    // Both keys go through the SoftHSM2 provider, so equal results compare the two token keys
    // directly.
    Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding", TestTokens.softHsm());
    cipher.init(Cipher.ENCRYPT_MODE, key);
    return cipher.doFinal(DATA);
  }

  /** Makes an EC key pair with a self-signed certificate in a PKCS12 file with the JDK's keytool. */
  private static KeyStore makeEcKeyWithCertificate() throws Exception {
    File file = new File("target", "ec-key.p12");
    // Removing any earlier file keeps keytool from failing on the existing alias "ec".
    file.delete();
    Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
        "-genkeypair", "-alias", "ec", "-keyalg", "EC", "-groupname", "secp256r1",
        "-dname", "CN=token key store test", "-storetype", "PKCS12",
        "-keystore", file.getPath(), "-storepass", "changeit").inheritIO().start();
    // The exit code is checked before reading the file, so a keytool failure ends the test here.
    assertEquals(0, keytool.waitFor());
    KeyStore pkcs12 = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(file)) {
      pkcs12.load(in, "changeit".toCharArray());
    }
    return pkcs12;
  }
}
