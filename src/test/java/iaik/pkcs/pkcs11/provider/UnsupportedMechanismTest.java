package iaik.pkcs.pkcs11.provider;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import iaik.pkcs.pkcs11.objects.X942DHPrivateKey;
import iaik.pkcs.pkcs11.objects.X942DHPublicKey;
import iaik.pkcs.pkcs11.provider.keyagreements.PKCS11X942Dh2KeyAgreementParameterSpec;
import iaik.pkcs.pkcs11.provider.keyagreements.PKCS11X942DhKeyAgreementParameterSpec;
import iaik.pkcs.pkcs11.provider.keyagreements.PKCS11X942DhMQVKeyAgreementParameterSpec;
import iaik.pkcs.pkcs11.provider.keyfactories.PKCS11KeySpec;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PrivateKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PublicKey;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.RC5ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

/**
 * The engines whose mechanisms no token here has: each engine is registered, reaches the token
 * and ends in what the code maps the token's CKR_MECHANISM_INVALID to.
 */
public class UnsupportedMechanismTest {

  /**
   * CAST, CAST3, CAST128 and IDEA ciphers. SoftHSM2 refuses key objects of these types,
   * NSS makes them (CAST ones through the provider's key factories, the IDEA one by unwrapping)
   * but has none of the ciphers; the cipher's init maps the error to InvalidKeyException.
   */
  @Test
  public void castAndIdeaCiphers() throws Exception {
    Cipher unwrapper = Cipher.getInstance("AES/ECB/NoPadding", TestTokens.nss());
    unwrapper.init(Cipher.UNWRAP_MODE, key("AES"));
    Key idea = unwrapper.unwrap(new byte[16], "IDEA", Cipher.SECRET_KEY);
    Key[] keys = {key("CAST"), key("CAST3"), key("CAST128"), idea};
    String[] names = {"CAST", "CAST3", "CAST128", "IDEA"};
    for (int i = 0; i < keys.length; i++) {
      Cipher cipher = Cipher.getInstance(names[i], TestTokens.nss());
      Key key = keys[i];
      InvalidKeyException ex = assertThrows(InvalidKeyException.class,
          () -> cipher.init(Cipher.ENCRYPT_MODE, key), names[i]);
      assertTrue(ex.getMessage().contains("CKR_MECHANISM_INVALID"), ex.getMessage());
    }
  }

  private static void assertMechanismInvalid(Exception ex) {
    assertTrue(ex.getMessage().contains("CKR_MECHANISM_INVALID"), ex.getMessage());
  }

  /**
   * KEA and X9.42 DH key pair generation; generateKeyPair maps the error to
   * IAIKPkcs11Exception.
   */
  @Test
  public void keaAndX942DhKeyPairGeneration() throws Exception {
    for (String name : new String[] {"KEA", "DH/X9.42"}) {
      KeyPairGenerator generator = KeyPairGenerator.getInstance(name, TestTokens.softHsm());
      generator.initialize(1024);
      assertMechanismInvalid(assertThrows(IAIKPkcs11Exception.class, generator::generateKeyPair, name));
    }
  }

  /**
   * ECDH with cofactor on token EC keys, and X9.42 DH with its three parameter specs;
   * generateSecret maps the error to IAIKPkcs11Exception. No token here makes X9.42 keys, so those
   * are made around key objects built in memory: the token refuses the mechanism first.
   */
  @Test
  public void ecdhCofactorAndX942DhKeyAgreement() throws Exception {
    IAIKPkcs11 provider = TestTokens.softHsm();
    KeyPairGenerator jdkGenerator = KeyPairGenerator.getInstance("EC");
    jdkGenerator.initialize(256);
    KeyPair pair = jdkGenerator.generateKeyPair();
    KeyAgreement ecdhc = KeyAgreement.getInstance("ECDHC", provider);
    ecdhc.init(KeyAgreementTest.importEc(provider, pair.getPrivate()));
    ecdhc.doPhase(KeyAgreementTest.importEc(provider, pair.getPublic()), true);
    assertMechanismInvalid(assertThrows(IAIKPkcs11Exception.class, () -> ecdhc.generateSecret()));

    X942DHPublicKey publicObject = new X942DHPublicKey();
    publicObject.getPrime().setByteArrayValue(new byte[128]);
    publicObject.getValue().setByteArrayValue(new byte[128]);
    PublicKey publicKey = IAIKPKCS11PublicKey.create(provider.getTokenManager(), publicObject);
    PrivateKey privateKey = IAIKPKCS11PrivateKey.create(provider.getTokenManager(), new X942DHPrivateKey());
    PKCS11X942DhKeyAgreementParameterSpec[] specs = {
        new PKCS11X942DhKeyAgreementParameterSpec(null),
        new PKCS11X942Dh2KeyAgreementParameterSpec(null, publicKey, publicKey, privateKey),
        new PKCS11X942DhMQVKeyAgreementParameterSpec(null, publicKey, publicKey, privateKey, publicKey)};
    for (PKCS11X942DhKeyAgreementParameterSpec spec : specs) {
      KeyAgreement x942 = KeyAgreement.getInstance("DH/X9.42", provider);
      x942.init(privateKey, spec);
      x942.doPhase(publicKey, true);
      assertMechanismInvalid(assertThrows(IAIKPkcs11Exception.class, () -> x942.generateSecret()));
    }
  }

  /**
   * The RC5 MAC on a token AES key; init maps the error to InvalidKeyException.
   */
  @Test
  public void rc5Mac() throws Exception {
    Key key = KeyGenerator.getInstance("AES", TestTokens.softHsm()).generateKey();
    Mac mac = Mac.getInstance("RC5", TestTokens.softHsm());
    assertMechanismInvalid(assertThrows(InvalidKeyException.class,
        () -> mac.init(key, new RC5ParameterSpec(1, 12, 32))));
  }

  private static Key key(String algorithm) throws Exception {
    return SecretKeyFactory.getInstance(algorithm, TestTokens.nss())
        .generateSecret(new PKCS11KeySpec(new SecretKeySpec(new byte[16], algorithm), null));
  }
}
