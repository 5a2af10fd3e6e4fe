// Stand-in for the outside ASN.1 library: a minimal replacement written for this project that hands the DER work to
// BouncyCastle's ASN.1 classes (org.bouncycastle.asn1).
package iaik.asn1;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.util.encoders.Hex;

/**
 * The ASN.1 type BIT STRING. {@link #getValue()} returns the bits as <code>byte[]</code>.
 */
public class BIT_STRING extends ASN1Object {

  /** The BouncyCastle bit string. */
  protected ASN1BitString bits;

  /**
   * Create a BIT STRING holding all bits of the given bytes (no unused bits).
   *
   * @param value the bytes.
   */
  public BIT_STRING(byte[] value) {
    this(new DERBitString(value));
  }

  /**
   * Create a BIT STRING from a decoded one.
   *
   * @param bits the BouncyCastle bit string.
   */
  BIT_STRING(ASN1BitString bits) {
    super(ASN.BIT_STRING, null);
    this.bits = bits;
  }

  /**
   * Get the bits; unused bits of the last byte are zero.
   *
   * @return the bits as <code>byte[]</code>.
   */
  public Object getValue() {
    return bits.getBytes();
  }

  ASN1Primitive toPrimitive() {
    return bits.toASN1Primitive();
  }

  /**
   * Get a short description of this value.
   *
   * @return "BIT STRING " and the bits in hex.
   */
  public String toString() {
    return "BIT STRING " + Hex.toHexString(bits.getBytes());
  }
}
