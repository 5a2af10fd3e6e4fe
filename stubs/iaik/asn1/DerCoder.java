// Stand-in for the outside ASN.1 library: a minimal replacement written for this project that hands the DER work to
// BouncyCastle's ASN.1 classes (org.bouncycastle.asn1).
package iaik.asn1;

import java.io.IOException;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Primitive;

/**
 * DER encoding and decoding of {@link ASN1Object}s.
 */
public class DerCoder {

  private DerCoder() {
  }

  /**
   * DER encode an ASN.1 value.
   *
   * @param object the value to encode.
   * @return the DER encoding.
   */
  public static byte[] encode(ASN1Object object) {
    if (object == null) {
      throw new NullPointerException("Argument \"object\" must not be null.");
    }
    try {
      return object.toPrimitive().getEncoded(ASN1Encoding.DER);
    } catch (IOException ex) {
      throw new IllegalArgumentException("The value cannot be DER encoded: " + ex);
    }
  }

  /**
   * Decode one DER encoded ASN.1 value. The input must be exactly one value in DER (no trailing bytes, no BER forms).
   *
   * @param encoding the DER encoding.
   * @return the decoded value.
   * @throws CodingException if the input is not one DER encoded value.
   */
  public static ASN1Object decode(byte[] encoding) throws CodingException {
    if (encoding == null) {
      throw new CodingException("No encoding given.");
    }
    ASN1Primitive primitive;
    byte[] der;
    try {
      primitive = ASN1Primitive.fromByteArray(encoding);
      der = (primitive == null) ? null : primitive.getEncoded(ASN1Encoding.DER);
    } catch (IOException | RuntimeException ex) {
      throw new CodingException("Invalid ASN.1 encoding: " + ex.getMessage(), ex);
    }
    if (der == null || !Arrays.equals(der, encoding)) {
      throw new CodingException("The input is not one DER encoded ASN.1 value.");
    }
    return ASN1Object.fromPrimitive(primitive);
  }
}
