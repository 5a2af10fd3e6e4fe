// Stand-in for the outside ASN.1 library: a minimal replacement written for this project that hands the DER work to
// BouncyCastle's ASN.1 classes (org.bouncycastle.asn1).
package iaik.asn1;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;

/**
 * The ASN.1 type INTEGER. {@link #getValue()} returns a <code>BigInteger</code>.
 */
public class INTEGER extends ASN1Object {

  /** The value. */
  protected BigInteger value;

  /**
   * Create an INTEGER.
   *
   * @param value the value.
   */
  public INTEGER(int value) {
    this(BigInteger.valueOf(value));
  }

  /**
   * Create an INTEGER from a decoded value.
   *
   * @param value the value.
   */
  INTEGER(BigInteger value) {
    super(ASN.INTEGER, null);
    this.value = value;
  }

  /**
   * Get the value.
   *
   * @return the value as <code>BigInteger</code>.
   */
  public Object getValue() {
    return value;
  }

  ASN1Primitive toPrimitive() {
    return new ASN1Integer(value);
  }

  /**
   * Get a short description of this value.
   *
   * @return "INTEGER " and the value.
   */
  public String toString() {
    return "INTEGER " + value;
  }
}
