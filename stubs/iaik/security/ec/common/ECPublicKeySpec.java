// Stand-in for the outside EC library: a minimal replacement written for this project that hands the curve work to
// the JDK and BouncyCastle (org.bouncycastle.asn1.x9, org.bouncycastle.jcajce).
package iaik.security.ec.common;

import java.security.spec.ECPoint;

/**
 * An EC public key spec: the public point W and the domain parameters.
 */
public class ECPublicKeySpec extends java.security.spec.ECPublicKeySpec {

  /**
   * Create an EC public key spec.
   *
   * @param w the public point.
   * @param params the domain parameters.
   */
  public ECPublicKeySpec(ECPoint w, java.security.spec.ECParameterSpec params) {
    super(w, params);
  }
}
