// Stand-in for the outside ASN.1 library: a minimal replacement written for this project that hands the DER work to
// BouncyCastle's ASN.1 classes (org.bouncycastle.asn1).
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.util.encoders.Hex;

/**
 * The ASN.1 type OCTET STRING. {@link #getValue()} returns the contents as <code>byte[]</code>.
 */
public class OCTET_STRING extends ASN1Object {

  /** The contents. */
  protected byte[] value;

  /**
   * Create an OCTET STRING.
   *
   * @param value the contents.
   */
  public OCTET_STRING(byte[] value) {
    super(ASN.OCTET_STRING, null);
    if (value == null) {
      throw new NullPointerException("Argument \"value\" must not be null.");
    }
    this.value = value.clone();
  }

  /**
   * Get the contents.
   *
   * @return a copy of the contents as <code>byte[]</code>.
   */
  public Object getValue() {
    return value.clone();
  }

  ASN1Primitive toPrimitive() {
    return new DEROctetString(value);
  }

  /**
   * Get a short description of this value.
   *
   * @return "OCTET STRING " and the contents in hex.
   */
  public String toString() {
    return "OCTET STRING " + Hex.toHexString(value);
  }
}
