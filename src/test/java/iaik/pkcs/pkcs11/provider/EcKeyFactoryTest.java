/*
 * Tests the provider's EC key factory on SoftHSM2, and on NSS in one case, using secp256r1 key
 * pairs made by SunEC as the source of encodings and EC specs. Specs wrapped in PKCS11KeySpec
 * become token keys, and getKeySpec turns them back into X.509, PKCS#8 or EC specs that must match
 * the JDK key, while bare JDK specs and keys pass through to the JDK's own factory. Further cases
 * check that mismatched spec types are refused, that a private key the token does not reveal has
 * no PKCS#8 form, and that after a refused login a spec naming another token still makes its key
 * there.
 */
package iaik.pkcs.pkcs11.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import iaik.pkcs.pkcs11.objects.Attribute;
import iaik.pkcs.pkcs11.objects.BooleanAttribute;
import iaik.pkcs.pkcs11.objects.GenericTemplate;
import iaik.pkcs.pkcs11.provider.keyfactories.PKCS11KeySpec;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import org.junit.jupiter.api.Test;

/**
 * The EC key factory, encoded and EC key specs -> token EC keys -> key specs.
 */
class EcKeyFactoryTest {

  /**
   * Each call makes a new pair with SunEC, so every token result is compared with a key the JDK
   * produced on its own.
   */
  private static KeyPair jdkKeyPair() throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "SunEC");
    generator.initialize(new ECGenParameterSpec("secp256r1"));
    return generator.generateKeyPair();
  }

  /** A spec for a token key whose private value the token reveals (SoftHSM2: not by default). */
  private static PKCS11KeySpec readable(KeySpec keySpec) {
    // Setting CKA_EXTRACTABLE to true lets the token hand out the private value, which getKeySpec
    // needs for PKCS8EncodedKeySpec or ECPrivateKeySpec; the last test shows the failure without
    // it.
    BooleanAttribute extractable = new BooleanAttribute(Attribute.EXTRACTABLE);
    extractable.setBooleanValue(Boolean.TRUE);
    GenericTemplate template = new GenericTemplate();
    template.addAttribute(extractable);
    return new PKCS11KeySpec(keySpec, template);
  }

  @Test
  void encodedAndEcSpecsToTokenKeysAndBack() throws Exception {
    KeyFactory factory = KeyFactory.getInstance("EC", TestTokens.softHsm());
    KeyPair pair = jdkKeyPair();
    byte[] x509 = pair.getPublic().getEncoded();
    byte[] pkcs8 = pair.getPrivate().getEncoded();

    // A null template leaves the key to the factory's defaults; the round trip must give back
    // exactly the X.509 bytes that went in.
    PublicKey publicKey =
        factory.generatePublic(new PKCS11KeySpec(new X509EncodedKeySpec(x509), null));
    assertArrayEquals(x509, factory.getKeySpec(publicKey, X509EncodedKeySpec.class).getEncoded());
    // The private key goes through readable(), since otherwise the token would not let getKeySpec
    // read the value back into the same PKCS#8 bytes.
    PrivateKey privateKey = factory.generatePrivate(readable(new PKCS8EncodedKeySpec(pkcs8)));
    assertArrayEquals(pkcs8,
        factory.getKeySpec(privateKey, PKCS8EncodedKeySpec.class).getEncoded());

    // the EC specs that getKeySpec gives make token keys too
    ECPublicKey ecPublic = (ECPublicKey) pair.getPublic();
    ECPrivateKey ecPrivate = (ECPrivateKey) pair.getPrivate();
    // The ECPublicKeySpec taken from the token key is fed back in, so the new key must encode to
    // the same X.509 bytes and hold the same point W as the JDK key.
    PublicKey fromPoint = factory.generatePublic(new PKCS11KeySpec(
        factory.getKeySpec(publicKey, ECPublicKeySpec.class), null));
    assertArrayEquals(x509, factory.getKeySpec(fromPoint, X509EncodedKeySpec.class).getEncoded());
    assertEquals(ecPublic.getW(), factory.getKeySpec(fromPoint, ECPublicKeySpec.class).getW());
    // The same round trip for the private scalar S; readable() is needed again or getKeySpec on
    // the new key could not read S.
    PrivateKey fromS = factory.generatePrivate(readable(
        factory.getKeySpec(privateKey, ECPrivateKeySpec.class)));
    assertEquals(ecPrivate.getS(), factory.getKeySpec(fromS, ECPrivateKeySpec.class).getS());
  }

  /** Plain specs and keys of the JDK go to the JDK's "EC" key factory. */
  @Test
  void delegatesJdkKeysAndSpecs() throws Exception {
    KeyFactory factory = KeyFactory.getInstance("EC", TestTokens.softHsm());
    ECPublicKey jdkPublic = (ECPublicKey) jdkKeyPair().getPublic();
    // An X509EncodedKeySpec that is not wrapped in PKCS11KeySpec yields a key equal to the JDK
    // key, so the JDK's factory handled it.
    assertEquals(jdkPublic, factory.generatePublic(new X509EncodedKeySpec(jdkPublic.getEncoded())));
    ECPublicKeySpec spec = factory.getKeySpec(jdkPublic, ECPublicKeySpec.class);
    assertEquals(jdkPublic.getW(), spec.getW());
    // Comparing the curve order shows that the spec carries the curve parameters and not only the
    // point.
    assertEquals(jdkPublic.getParams().getOrder(), spec.getParams().getOrder());
  }

  /** After a login refused for a wrong PIN, a spec for another token makes its key on that token. */
  @Test
  void keyOnTheTokenOfTheSpecAfterARefusedLogin() throws Exception {
    IAIKPkcs11 softHsm = TestTokens.softHsm();
    KeyFactory factory = KeyFactory.getInstance("EC", softHsm);
    KeyPair pair = jdkKeyPair();
    X509EncodedKeySpec x509 = new X509EncodedKeySpec(pair.getPublic().getEncoded());
    // Logging out first forces generatePublic to log in with the spec's PIN, which the test
    // expects the token to refuse.
    softHsm.getTokenManager().logout();
    try {
      PKCS11KeySpec wrongPin = new PKCS11KeySpec(x509, null);
      wrongPin.setPin("9999".toCharArray());
      assertThrows(IAIKPkcs11Exception.class, () -> factory.generatePublic(wrongPin));
    } finally {
      // The user is logged back in within finally, so even a failed assertion leaves SoftHSM2
      // logged in for the other tests.
      softHsm.getTokenManager().loginUser(null);
    }
    // This spec names the NSS token manager, so the key is made on NSS although the factory was
    // taken from the SoftHSM2 provider, and the refused login before it must not get in the way.
    PublicKey nssKey = factory.generatePublic(new PKCS11KeySpec(x509,
        TestTokens.nss().getTokenManager(), SignatureTest.template(Attribute.VERIFY), true, true));
    // SunEC signs with the JDK private key; only if the NSS key holds the same point will NSS
    // accept the signature.
    Signature jdk = Signature.getInstance("SHA256withECDSAinP1363Format", "SunEC");
    jdk.initSign(pair.getPrivate());
    jdk.update(SignatureTest.MESSAGE);
    assertTrue(SignatureTest.verify(Signature.getInstance("SHA256withECDSAinP1363Format",
        TestTokens.nss()), nssKey, SignatureTest.MESSAGE, jdk.sign()));
  }

  @Test
  void wrongSpecTypesAndUnreadableKeys() throws Exception {
    KeyFactory factory = KeyFactory.getInstance("EC", TestTokens.softHsm());
    KeyPair pair = jdkKeyPair();
    X509EncodedKeySpec x509 = new X509EncodedKeySpec(pair.getPublic().getEncoded());
    PKCS8EncodedKeySpec pkcs8 = new PKCS8EncodedKeySpec(pair.getPrivate().getEncoded());
    // a private key spec for a public key and the other way round
    assertThrows(InvalidKeySpecException.class,
        () -> factory.generatePublic(new PKCS11KeySpec(pkcs8, null)));
    // The reverse mismatch, an X.509 spec handed to generatePrivate, is refused the same way.
    assertThrows(InvalidKeySpecException.class,
        () -> factory.generatePrivate(new PKCS11KeySpec(x509, null)));
    // spec classes the factory doesn't offer for the key
    PublicKey publicKey = factory.generatePublic(new PKCS11KeySpec(x509, null));
    // A public key has no PKCS#8 form.
    assertThrows(InvalidKeySpecException.class,
        () -> factory.getKeySpec(publicKey, PKCS8EncodedKeySpec.class));
    // A DSA spec belongs to another algorithm, so it is refused as well.
    assertThrows(InvalidKeySpecException.class,
        () -> factory.getKeySpec(publicKey, DSAPublicKeySpec.class));
    // a private key the token keeps to itself has no encoding
    PrivateKey privateKey = factory.generatePrivate(new PKCS11KeySpec(pkcs8, null));
    // With a null template the private key keeps the token's default and is not readable, so
    // asking for its encoding fails with IAIKPkcs11Exception and not InvalidKeySpecException.
    assertThrows(IAIKPkcs11Exception.class,
        () -> factory.getKeySpec(privateKey, PKCS8EncodedKeySpec.class));
  }
}
