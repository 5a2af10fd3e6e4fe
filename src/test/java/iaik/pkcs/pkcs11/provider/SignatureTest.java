package iaik.pkcs.pkcs11.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import iaik.pkcs.pkcs11.objects.Attribute;
import iaik.pkcs.pkcs11.objects.BooleanAttribute;
import iaik.pkcs.pkcs11.objects.GenericTemplate;
import iaik.pkcs.pkcs11.provider.keyfactories.PKCS11KeySpec;
import iaik.pkcs.pkcs11.provider.signatures.SignatureInputStream;
import iaik.pkcs.pkcs11.provider.signatures.SignatureOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * Token signatures of the three engine bases on SoftHSM2, through the signature streams,
 * checked with the JDK's engines of the same name.
 */
public class SignatureTest {

  static final byte[] MESSAGE = "a message to sign on the token".getBytes();

  /** Imports a JDK EC key pair through the provider's EC key factory as session keys. */
  static KeyPair importEc(IAIKPkcs11 provider, KeyPair pair) throws Exception {
    KeyFactory factory = KeyFactory.getInstance("EC", provider);
    return new KeyPair(
        factory.generatePublic(new PKCS11KeySpec(new X509EncodedKeySpec(pair.getPublic().getEncoded()),
            template(Attribute.VERIFY))),
        factory.generatePrivate(new PKCS11KeySpec(new PKCS8EncodedKeySpec(pair.getPrivate().getEncoded()),
            template(Attribute.SIGN))));
  }

  static GenericTemplate template(Long flag) {
    BooleanAttribute attribute = new BooleanAttribute(flag);
    attribute.setBooleanValue(Boolean.TRUE);
    GenericTemplate template = new GenericTemplate();
    template.addAttribute(attribute);
    return template;
  }

  static KeyPair jdkEc() throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
    generator.initialize(256);
    return generator.generateKeyPair();
  }

  static boolean verify(Signature verifier, PublicKey key, byte[] message, byte[] signature)
      throws Exception {
    verifier.initVerify(key);
    verifier.update(message);
    return verifier.verify(signature);
  }

  /**
   * Signs twice with one token engine through a SignatureOutputStream; the JDK's engine verifies
   * both signatures and refuses them on a changed message; so does the token engine reading
   * through a SignatureInputStream.
   */
  static byte[] check(String algorithm, String jdkProvider, KeyPair tokenPair) throws Exception {
    IAIKPkcs11 provider = TestTokens.softHsm();
    Signature signer = Signature.getInstance(algorithm, provider);
    signer.initSign(tokenPair.getPrivate());
    signer.update(MESSAGE);
    // a new init before the signature is done starts over
    signer.initSign(tokenPair.getPrivate());
    byte[][] signatures = new byte[2][];
    for (int i = 0; i < 2; i++) {
      try (OutputStream out = new SignatureOutputStream(new ByteArrayOutputStream(), signer, true)) {
        out.write(MESSAGE[0]);
        out.write(MESSAGE, 1, MESSAGE.length - 1);
      }
      signatures[i] = signer.sign();
    }
    PublicKey jdkKey = KeyFactory.getInstance(tokenPair.getPublic().getAlgorithm())
        .generatePublic(new X509EncodedKeySpec(tokenPair.getPublic().getEncoded()));
    Signature jdk = Signature.getInstance(algorithm, jdkProvider);
    Signature token = Signature.getInstance(algorithm, provider);
    byte[] changed = MESSAGE.clone();
    changed[0] ^= 1;
    for (byte[] message : new byte[][] {MESSAGE, changed}) {
      for (byte[] signature : signatures) {
        assertEquals(message == MESSAGE, verify(jdk, jdkKey, message, signature));
      }
      token.initVerify(tokenPair.getPublic());
      try (InputStream in = new SignatureInputStream(new ByteArrayInputStream(message), token, true)) {
        in.readAllBytes();
      }
      assertEquals(message == MESSAGE, token.verify(signatures[0]));
    }
    // the token's refusal of a cut signature is not a plain "invalid"
    token.initVerify(tokenPair.getPublic());
    token.update(MESSAGE);
    assertThrows(SignatureException.class,
        () -> token.verify(Arrays.copyOf(signatures[0], signatures[0].length - 1)));
    return signatures[0];
  }

  @Test
  public void dsaTokenHashed() throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("DSA", TestTokens.softHsm());
    generator.initialize(1024);
    check("SHA1withDSAinP1363Format", "SUN", generator.generateKeyPair());
  }

  @Test
  public void ecdsaExternallyHashed() throws Exception {
    check("SHA256withECDSAinP1363Format", "SunEC", importEc(TestTokens.softHsm(), jdkEc()));
  }

  @Test
  public void ecdsaBuffered() throws Exception {
    IAIKPkcs11 provider = TestTokens.softHsm();
    KeyPair jdkPair = jdkEc();
    byte[] signature = check("NONEwithECDSAinP1363Format", "SunEC", importEc(provider, jdkPair));
    // a JDK public key goes to the delegate provider's engine
    assertTrue(verify(Signature.getInstance("NONEwithECDSAinP1363Format", provider),
        jdkPair.getPublic(), MESSAGE, signature));
  }
}
