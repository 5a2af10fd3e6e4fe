/*
 * Generates DSA and DH key pairs on SoftHSM2 and checks the prime of each result by decoding its
 * public key with the JDK's key factory. One generator instance is initialised in turn with plain
 * domain parameters, with a PKCS11KeyPairGenerationSpec that wraps templates and parameters, and
 * with a bit size, so each init must replace the previous one. A fresh instance that was never
 * initialised is expected to give a 2048-bit prime. The DSA test also expects EC and DH parameters
 * to be refused.
 */
package iaik.pkcs.pkcs11.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import iaik.pkcs.pkcs11.objects.DHPrivateKey;
import iaik.pkcs.pkcs11.objects.DHPublicKey;
import iaik.pkcs.pkcs11.objects.DSAPrivateKey;
import iaik.pkcs.pkcs11.objects.DSAPublicKey;
import iaik.pkcs.pkcs11.objects.PrivateKey;
import iaik.pkcs.pkcs11.objects.PublicKey;
import iaik.pkcs.pkcs11.provider.keypairgenerators.PKCS11KeyPairGenerationSpec;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key;

import java.math.BigInteger;
import java.security.AlgorithmParameterGenerator;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.DSAParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.spec.DHParameterSpec;

import org.junit.jupiter.api.Test;

/**
 * DH and DSA key pair generation on SoftHSM2 with parameters, a key size and no init; and
 * parameters the generators refuse.
 */
public class KeyPairGeneratorTest {

  /** The prime of a key pair, read back from its X.509 encoding by the JDK. */
  static BigInteger prime(KeyPair pair) throws Exception {
    // The JDK factory is chosen by the key's algorithm name, so the token key's encoding must be
    // an X.509 SubjectPublicKeyInfo that the default providers can parse.
    String algorithm = pair.getPublic().getAlgorithm();
    java.security.PublicKey key = KeyFactory.getInstance(algorithm)
        .generatePublic(new X509EncodedKeySpec(pair.getPublic().getEncoded()));
    // Any key that is not a JDK DSA key is cast to a DH key, so only DSA and DH pairs may be
    // passed in.
    return (key instanceof java.security.interfaces.DSAPublicKey)
        ? ((java.security.interfaces.DSAPublicKey) key).getParams().getP()
        : ((javax.crypto.interfaces.DHPublicKey) key).getParams().getP();
  }

  /** Session templates: a sign/verify DSA pair or a derive DH pair. */
  static PKCS11KeyPairGenerationSpec spec(boolean dsa, java.security.spec.AlgorithmParameterSpec params) {
    PublicKey pub = dsa ? new DSAPublicKey() : new DHPublicKey();
    PrivateKey priv = dsa ? new DSAPrivateKey() : new DHPrivateKey();
    // Token false makes both halves session objects, which PKCS#11 destroys when their session
    // closes.
    pub.getToken().setBooleanValue(Boolean.FALSE);
    priv.getToken().setBooleanValue(Boolean.FALSE);
    if (dsa) {
      pub.getVerify().setBooleanValue(Boolean.TRUE);
      priv.getSign().setBooleanValue(Boolean.TRUE);
    } else {
      // A DH pair is only used to derive, so its public half gets no usage flag.
      priv.getDerive().setBooleanValue(Boolean.TRUE);
    }
    return new PKCS11KeyPairGenerationSpec(pub, priv, params);
  }

  @Test
  public void dsa() throws Exception {
    IAIKPkcs11 provider = TestTokens.softHsm();
    AlgorithmParameterGenerator apg = AlgorithmParameterGenerator.getInstance("DSA");
    // The parameters come from the JDK, so every later check can compare against a known P.
    apg.init(1024);
    DSAParameterSpec params = apg.generateParameters().getParameterSpec(DSAParameterSpec.class);
    KeyPairGenerator kpg = KeyPairGenerator.getInstance("DSA", provider);

    kpg.initialize(params);
    assertEquals(params.getP(), prime(kpg.generateKeyPair()));

    kpg.initialize(spec(true, params));
    assertEquals(params.getP(), prime(kpg.generateKeyPair()));

    // With only a size, the generator picks its own parameters, so just the bit length of P can be
    // checked.
    kpg.initialize(1024);
    assertEquals(1024, prime(kpg.generateKeyPair()).bitLength());

    KeyPairGenerator fresh = KeyPairGenerator.getInstance("DSA", provider);
    assertEquals(2048, prime(fresh.generateKeyPair()).bitLength());

    // parameters of another kind, inside a generation spec or not
    assertThrows(InvalidAlgorithmParameterException.class,
        () -> kpg.initialize(spec(true, new ECGenParameterSpec("secp256r1"))));
    // DH parameters are refused by the DSA generator even though they also carry a prime and a
    // base.
    assertThrows(InvalidAlgorithmParameterException.class,
        () -> kpg.initialize(new DHParameterSpec(BigInteger.TEN, BigInteger.TWO)));
  }

  @Test
  public void dh() throws Exception {
    IAIKPkcs11 provider = TestTokens.softHsm();
    KeyPairGenerator jdk = KeyPairGenerator.getInstance("DH");
    jdk.initialize(2048);
    // The domain parameters are taken from a JDK-generated 2048-bit DH key pair.
    DHParameterSpec params = ((javax.crypto.interfaces.DHPublicKey) jdk.generateKeyPair().getPublic()).getParams();
    KeyPairGenerator kpg = KeyPairGenerator.getInstance("DH", provider);

    kpg.initialize(params);
    assertEquals(params.getP(), prime(kpg.generateKeyPair()));

    // The third argument, 256, is L, the private value's bit length; P and G stay the same, so the
    // prime check further down still holds.
    kpg.initialize(spec(false, new DHParameterSpec(params.getP(), params.getG(), 256)));
    KeyPair p2 = kpg.generateKeyPair();
    // L reaches the token as the private value's length
    assertEquals(256L, ((DHPrivateKey) ((IAIKPKCS11Key) p2.getPrivate()).getKeyObject())
        .getValueBits().getLongValue());
    assertEquals(params.getP(), prime(p2));

    kpg.initialize(1024);
    assertEquals(1024, prime(kpg.generateKeyPair()).bitLength());

    KeyPairGenerator fresh = KeyPairGenerator.getInstance("DH", provider);
    assertEquals(2048, prime(fresh.generateKeyPair()).bitLength());
  }
}
