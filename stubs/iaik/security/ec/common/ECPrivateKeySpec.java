// Stand-in for the outside EC library: a minimal replacement written for this project that hands the curve work to
// the JDK and BouncyCastle (org.bouncycastle.asn1.x9, org.bouncycastle.jcajce).
package iaik.security.ec.common;

import java.math.BigInteger;

/**
 * An EC private key spec: the private value S and the domain parameters.
 */
public class ECPrivateKeySpec extends java.security.spec.ECPrivateKeySpec {

  /**
   * Create an EC private key spec.
   *
   * @param s the private value.
   * @param params the domain parameters.
   */
  public ECPrivateKeySpec(BigInteger s, java.security.spec.ECParameterSpec params) {
    super(s, params);
  }
}
