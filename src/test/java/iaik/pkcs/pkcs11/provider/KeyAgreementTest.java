/*
 * Tests the provider's DH and ECDH key agreement on SoftHSM2, and checks on NSS the
 * CKA_EXTRACTABLE of a secret key made by agreement. EC keys come from the JDK and are imported
 * through the EC key factory with CKA_DERIVE set, and the token's shared secret must equal
 * SunEC's. DH key pairs are generated on the token over a 2048-bit group taken from a JDK key. The
 * agree helper calls init, one final doPhase and generateSecret in that order, which KeyAgreement
 * requires, and the rules test shows doPhase before init being refused.
 */
package iaik.pkcs.pkcs11.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import iaik.pkcs.pkcs11.objects.Attribute;
import iaik.pkcs.pkcs11.objects.BooleanAttribute;
import iaik.pkcs.pkcs11.objects.GenericTemplate;
import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.provider.keyfactories.PKCS11KeySpec;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

/**
 * DH and ECDH key agreement on SoftHSM2 (and NSS), and the rules they rest on.
 */
public class KeyAgreementTest {

  /** Imports a JDK EC key through the provider's EC key factory as a session key that may derive. */
  static Key importEc(IAIKPkcs11 provider, Key key) throws Exception {
    // The token only uses a key in a derivation such as key agreement when CKA_DERIVE is true.
    BooleanAttribute derive = new BooleanAttribute(Attribute.DERIVE);
    derive.setBooleanValue(Boolean.TRUE);
    GenericTemplate template = new GenericTemplate();
    template.addAttribute(derive);
    KeyFactory factory = KeyFactory.getInstance("EC", provider);
    // The key's type chooses the PKCS#8 or the X.509 encoding, and both kinds of spec get the same
    // derive template.
    return (key instanceof java.security.PrivateKey)
        ? factory.generatePrivate(new PKCS11KeySpec(new PKCS8EncodedKeySpec(key.getEncoded()), template))
        : factory.generatePublic(new PKCS11KeySpec(new X509EncodedKeySpec(key.getEncoded()), template));
  }

  /**
   * Two-party DH and ECDH have a single phase, so one doPhase with lastPhase true completes it
   * before the raw secret is taken.
   */
  static byte[] agree(KeyAgreement agreement, Key privateKey, Key peerKey) throws Exception {
    agreement.init(privateKey);
    agreement.doPhase(peerKey, true);
    return agreement.generateSecret();
  }

  /** A DH key pair generator of the provider, on the JDK's 2048-bit group. */
  static KeyPairGenerator dhGenerator(IAIKPkcs11 provider) throws Exception {
    // Only the JDK key's group parameters p and g are used; giving them to the provider's
    // generator puts every token pair on the same group, so any two pairs can agree.
    KeyPairGenerator jdk = KeyPairGenerator.getInstance("DH");
    jdk.initialize(2048);
    KeyPairGenerator generator = KeyPairGenerator.getInstance("DH", provider);
    generator.initialize(((DHPublicKey) jdk.generateKeyPair().getPublic()).getParams());
    return generator;
  }

  @Test
  public void ecdh() throws Exception {
    IAIKPkcs11 provider = TestTokens.softHsm();
    KeyPairGenerator jdkGenerator = KeyPairGenerator.getInstance("EC");
    jdkGenerator.initialize(256);
    KeyPair a = jdkGenerator.generateKeyPair();
    KeyPair b = jdkGenerator.generateKeyPair();
    // SunEC's ECDH on the JDK keys supplies the reference secret, 32 bytes for this 256-bit curve.
    byte[] expected = agree(KeyAgreement.getInstance("ECDH", "SunEC"), a.getPrivate(), b.getPublic());

    KeyAgreement agreement = KeyAgreement.getInstance("ECDH", provider);
    Key tokenPrivate = importEc(provider, a.getPrivate());
    Key tokenPeer = importEc(provider, b.getPublic());
    assertArrayEquals(expected, agree(agreement, tokenPrivate, tokenPeer));

    // generateSecret resets the agreement to the state right after init, so another doPhase is
    // needed before a second secret can be made.
    agreement.doPhase(tokenPeer, true);
    Key aesKey = agreement.generateSecret("AES");
    Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding", provider);
    cipher.init(Cipher.ENCRYPT_MODE, aesKey);
    byte[] block = new byte[16];
    // Encrypting a zero block with the token AES key and comparing it with JDK AES shows which
    // bytes the key holds, without reading the key's value.
    byte[] tokenCipher = cipher.doFinal(block);
    Cipher jdk = Cipher.getInstance("AES/ECB/NoPadding", "SunJCE");
    // SoftHSM2 keeps the last 16 bytes of the secret as the AES key
    jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOfRange(expected, 16, 32), "AES"));
    assertArrayEquals(jdk.doFinal(block), tokenCipher);
    // another phase after the secret key took the session
    agreement.doPhase(tokenPeer, true);
    // Getting the same raw secret again shows that making the AES key left the agreement's private
    // key usable.
    assertArrayEquals(expected, agreement.generateSecret());

    // a key that is not a token key goes to the JDK's ECDH
    assertArrayEquals(expected, agree(agreement, a.getPrivate(), b.getPublic()));
  }

  /** A secret key of a named algorithm keeps the token's default CKA_EXTRACTABLE (NSS: true). */
  @Test
  public void namedSecretKeyKeepsTheTokensExtractableDefault() throws Exception {
    IAIKPkcs11 provider = TestTokens.nss();
    KeyPairGenerator jdkGenerator = KeyPairGenerator.getInstance("EC");
    jdkGenerator.initialize(256);
    KeyAgreement agreement = KeyAgreement.getInstance("ECDH", provider);
    agreement.init(importEc(provider, jdkGenerator.generateKeyPair().getPrivate()));
    agreement.doPhase(importEc(provider, jdkGenerator.generateKeyPair().getPublic()), true);
    Key aesKey = agreement.generateSecret("AES");
    // The provider key wraps a wrapper SecretKey object, whose CKA_EXTRACTABLE attribute is read
    // directly from it.
    assertEquals(Boolean.TRUE, ((SecretKey) ((IAIKPKCS11Key) aesKey).getKeyObject()).getExtractable().getBooleanValue());
  }

  @Test
  public void dh() throws Exception {
    IAIKPkcs11 provider = TestTokens.softHsm();
    KeyPairGenerator generator = dhGenerator(provider);
    KeyPair a = generator.generateKeyPair();
    KeyPair b = generator.generateKeyPair();
    KeyAgreement agreement = KeyAgreement.getInstance("DH", provider);
    byte[] secret = agree(agreement, a.getPrivate(), b.getPublic());
    // A 2048-bit group gives a 2048 / 8 = 256-byte secret.
    assertEquals(256, secret.length);
    // Swapping the roles, b's private key with a's public key, must give the same secret.
    assertArrayEquals(secret, agree(agreement, b.getPrivate(), a.getPublic()));
  }

  @Test
  public void rules() throws Exception {
    IAIKPkcs11 provider = TestTokens.softHsm();
    KeyPair dh = dhGenerator(provider).generateKeyPair();
    KeyPairGenerator jdkGenerator = KeyPairGenerator.getInstance("EC");
    jdkGenerator.initialize(256);
    Key ecPrivate = importEc(provider, jdkGenerator.generateKeyPair().getPrivate());

    KeyAgreement agreement = KeyAgreement.getInstance("DH", provider);
    // doPhase before any init is refused with IllegalStateException.
    assertThrows(IllegalStateException.class, () -> agreement.doPhase(dh.getPublic(), true));
    // The DH agreement refuses an EC private key, and the ECDH agreement below refuses a DH peer
    // key.
    assertThrows(InvalidKeyException.class, () -> agreement.init(ecPrivate));
    KeyAgreement ecdh = KeyAgreement.getInstance("ECDH", provider);
    ecdh.init(ecPrivate);
    assertThrows(InvalidKeyException.class, () -> ecdh.doPhase(dh.getPublic(), true));
  }
}
