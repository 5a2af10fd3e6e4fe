/*
 * Starts the provider on SoftHSM2 and on NSS and checks it through the JCA: its registration, an
 * instance of every listed engine, a properties default, and an AES key imported through its key
 * factory, which must encrypt exactly as the JDK does. Further tests build providers from changed
 * properties, namely an own algorithm table, a missing table, none at all, an unknown slot, a
 * wrong PIN and a session pool of size zero, and expect the result or error each one gives. The
 * last test switches the static software-delegation flag around a cipher that holds a plain JDK
 * key.
 */
package iaik.pkcs.pkcs11.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.provider.keyfactories.PKCS11KeySpec;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.Security;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

/**
 * Starting the provider from properties and resources, registering it and reaching the token;
 * software delegation; with their rules.
 */
class ProviderTest {

  /**
   * Sixteen bytes, exactly one AES block, as AES/ECB/NoPadding requires.
   */
  private static final byte[] DATA = "sixteen byte blk".getBytes();

  @Test
  void startsOnSoftHsmAndNssSideBySide() throws Exception {
    IAIKPkcs11[] providers = { TestTokens.softHsm(), TestTokens.nss() };
    for (IAIKPkcs11 provider : providers) {
      // addProvider returns -1 when a provider of that name is already installed; the added flag
      // makes sure the finally block removes only a provider this loop installed.
      boolean added = Security.addProvider(provider) != -1;
      try {
        assertSame(provider, Security.getProvider(provider.getName()));
        for (Provider.Service service : provider.getServices()) {
          // newInstance(null) creates each registered engine class, so a table entry whose class
          // cannot be instantiated fails here, with the service named in the message.
          assertNotNull(service.newInstance(null), service.toString()); // every engine of the table
        }
        // defaults of the provider properties resource, engines of the algorithm resource
        assertEquals("32", provider.getTokenManager().getProperties().getProperty(
            Constants.SESSION_POOL_MAX_SIZE));
        SecretKeySpec value = new SecretKeySpec(DATA, "AES");
        // A PKCS11KeySpec with a null template imports the raw value as a key on this provider's
        // token, and the key must carry this provider's token manager.
        Key key = SecretKeyFactory.getInstance("AES", provider.getName())
            .generateSecret(new PKCS11KeySpec(value, null));
        assertSame(provider.getTokenManager(), ((IAIKPKCS11Key) key).getTokenManager());
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding", provider.getName());
        cipher.init(Cipher.ENCRYPT_MODE, key);
        Cipher jdk = Cipher.getInstance("AES/ECB/NoPadding");
        jdk.init(Cipher.ENCRYPT_MODE, value);
        // The JDK encrypting the same value and data gives the expected ciphertext, which shows
        // the token used the imported value.
        assertArrayEquals(jdk.doFinal(DATA), cipher.doFinal(DATA));
      } finally {
        if (added) {
          Security.removeProvider(provider.getName());
        }
      }
    }
    // the SoftHSM2 token made with a user PIN
    assertTrue(providers[0].getTokenManager().getToken().getTokenInfo().isLoginRequired());
    assertNotEquals(providers[0].getTokenManager().getToken(), providers[1].getTokenManager().getToken());
  }

  @Test
  void algorithmPropertiesAndStartErrors() throws Exception {
    // Writes a one-entry algorithm table under target; a provider built from it must offer SHA-256
    // and no AES cipher.
    Path table = Files.createDirectories(Path.of("target")).resolve("algorithms.properties");
    Files.writeString(table, "MessageDigest.SHA-256 = iaik.pkcs.pkcs11.provider.hashes.Sha256Hash\n");
    Properties properties = TestTokens.softHsmProperties();
    properties.setProperty(Constants.ALGORITHM_PROPERTIES, table.toString());
    IAIKPkcs11 provider = new IAIKPkcs11(properties);
    assertNull(provider.getService("Cipher", "AES"));
    assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(DATA),
        MessageDigest.getInstance("SHA-256", provider).digest(DATA));

    properties.setProperty(Constants.ALGORITHM_PROPERTIES, "no/such/table.properties");
    // A table path that does not exist makes the constructor itself fail, while a provider with no
    // properties or with slot 4711 fails only once getToken is called.
    assertThrows(IAIKPkcs11Exception.class, () -> new IAIKPkcs11(properties));
    assertThrows(TokenException.class, () -> new IAIKPkcs11().getTokenManager().getToken());
    Properties wrongSlot = TestTokens.softHsmProperties();
    wrongSlot.setProperty(Constants.SLOT_ID, "4711");
    assertThrows(TokenException.class, () -> new IAIKPkcs11(wrongSlot).getTokenManager().getToken());

    Properties wrongPin = TestTokens.softHsmProperties();
    wrongPin.setProperty(Constants.USER_PIN, "9999");
    // In PKCS#11 the login state is shared by all sessions of an application, so the shared
    // provider logs out first; only then does the wrong PIN reach the check that yields
    // CKR_PIN_INCORRECT.
    provider.getTokenManager().logout();
    TokenManager tokenManager = new IAIKPkcs11(wrongPin).getTokenManager();
    PKCS11Exception ex = assertThrows(PKCS11Exception.class, () -> tokenManager.loginUser(null));
    assertEquals(PKCS11Constants.CKR_PIN_INCORRECT, ex.getErrorCode());
    provider.getTokenManager().loginUser(null); // logged in again for the later tests
  }

  /**
   * A session object lives as long as its key, even when the pool closes every session given back.
   */
  @Test
  void sessionKeysOutliveTheirEngines() throws Exception {
    Properties properties = TestTokens.softHsmProperties();
    // A maximum pool size of 0 is the case described above: the key is made and then used by a
    // separate cipher engine, and the result must still match the JDK's.
    properties.setProperty(Constants.SESSION_POOL_MAX_SIZE, "0");
    IAIKPkcs11 provider = new IAIKPkcs11(properties);
    SecretKeySpec value = new SecretKeySpec(DATA, "AES");
    Key key = SecretKeyFactory.getInstance("AES", provider).generateSecret(new PKCS11KeySpec(value, null));
    Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding", provider);
    cipher.init(Cipher.ENCRYPT_MODE, key);
    Cipher jdk = Cipher.getInstance("AES/ECB/NoPadding");
    jdk.init(Cipher.ENCRYPT_MODE, value);
    assertArrayEquals(jdk.doFinal(DATA), cipher.doFinal(DATA));
  }

  @Test
  void delegatesForeignKeysUnlessDisabled() throws Exception {
    // An all-zero AES key and IV held in a plain JDK SecretKeySpec, not a token key, so the
    // provider's cipher has to hand the work to software.
    SecretKeySpec key = new SecretKeySpec(new byte[16], "AES");
    IvParameterSpec iv = new IvParameterSpec(new byte[16]);
    Cipher jdk = Cipher.getInstance("AES/CBC/PKCS5Padding");
    jdk.init(Cipher.ENCRYPT_MODE, key, iv);
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", TestTokens.softHsm());
    cipher.init(Cipher.ENCRYPT_MODE, key, iv);
    assertArrayEquals(jdk.doFinal(DATA), cipher.doFinal(DATA));

    // The cipher is initialised while delegation is on and then delegation is switched off, so it
    // fails only at doFinal with the provider's own exception, while a new init with the same key
    // is refused with InvalidKeyException.
    cipher.init(Cipher.ENCRYPT_MODE, key, iv);
    IAIKPkcs11.setEnableSoftwareDelegation(false);
    try {
      assertThrows(IAIKPkcs11Exception.class, () -> cipher.doFinal(DATA));
      Cipher refused = Cipher.getInstance("AES/CBC/PKCS5Padding", TestTokens.softHsm());
      assertThrows(InvalidKeyException.class, () -> refused.init(Cipher.ENCRYPT_MODE, key, iv));
    } finally {
      // The flag is static and shared by the other tests, so it is switched back on even when an
      // assertion fails.
      IAIKPkcs11.setEnableSoftwareDelegation(true);
    }
  }
}
