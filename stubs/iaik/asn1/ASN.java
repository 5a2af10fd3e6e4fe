// Stand-in for the outside ASN.1 library: a minimal replacement written for this project that hands the DER work to
// BouncyCastle's ASN.1 classes (org.bouncycastle.asn1).
package iaik.asn1;

/**
 * The ASN.1 types the stand-in knows, for {@link ASN1Object#isA(ASN)}.
 */
public final class ASN {

  /** The type INTEGER (tag 2). */
  public static final ASN INTEGER = new ASN("INTEGER");

  /** The type BIT STRING (tag 3). */
  public static final ASN BIT_STRING = new ASN("BIT STRING");

  /** The type OCTET STRING (tag 4). */
  public static final ASN OCTET_STRING = new ASN("OCTET STRING");

  /** The type NULL (tag 5). */
  public static final ASN NULL = new ASN("NULL");

  /** The type OBJECT IDENTIFIER (tag 6). */
  public static final ASN OBJECT_ID = new ASN("OBJECT IDENTIFIER");

  /** The type SEQUENCE (tag 16, constructed). */
  public static final ASN SEQUENCE = new ASN("SEQUENCE");

  /** The name of the type. */
  protected String name;

  private ASN(String name) {
    this.name = name;
  }

  /**
   * Get the name of this type.
   *
   * @return the name, e.g. "OCTET STRING".
   */
  public String toString() {
    return name;
  }
}
