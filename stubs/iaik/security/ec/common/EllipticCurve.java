// Stand-in for the outside EC library: a minimal replacement written for this project that hands the curve work to
// the JDK and BouncyCastle (org.bouncycastle.asn1.x9, org.bouncycastle.jcajce).
package iaik.security.ec.common;

import iaik.asn1.ASN1Object;
import iaik.asn1.OCTET_STRING;

import java.security.spec.ECPoint;

/**
 * An elliptic curve that can encode its points.
 */
public class EllipticCurve extends java.security.spec.EllipticCurve {

  /**
   * Create a curve equal to the given one.
   *
   * @param curve the curve.
   */
  public EllipticCurve(java.security.spec.EllipticCurve curve) {
    super(curve.getField(), curve.getA(), curve.getB(), curve.getSeed());
  }

  /**
   * Encode a point of this curve uncompressed (0x04 || X || Y, each coordinate padded to the field size) as
   * OCTET STRING; the point at infinity is the single byte 0x00.
   *
   * @param point the point.
   * @return the OCTET STRING.
   * @throws IllegalArgumentException if a coordinate is too large for the field.
   */
  public ASN1Object toASN1Object(ECPoint point) {
    if (ECPoint.POINT_INFINITY.equals(point)) {
      return new OCTET_STRING(new byte[1]);
    }
    int size = (getField().getFieldSize() + 7) / 8;
    byte[] x = Util.intToOctetString(point.getAffineX(), size);
    byte[] y = Util.intToOctetString(point.getAffineY(), size);
    byte[] encoding = new byte[1 + 2 * size];
    encoding[0] = 0x04;
    System.arraycopy(x, 0, encoding, 1, size);
    System.arraycopy(y, 0, encoding, 1 + size, size);
    return new OCTET_STRING(encoding);
  }
}
