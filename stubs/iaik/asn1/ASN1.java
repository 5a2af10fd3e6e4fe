// Stand-in for the outside ASN.1 library: a minimal replacement written for this project that hands the DER work to
// BouncyCastle's ASN.1 classes (org.bouncycastle.asn1).
package iaik.asn1;

/**
 * A DER encoded ASN.1 structure, parsed on construction.
 */
public class ASN1 {

  /** The parsed value. */
  protected ASN1Object asn1Object;

  /**
   * Parse a DER encoded ASN.1 value.
   *
   * @param encoding the DER encoding.
   * @throws CodingException if the input is not one DER encoded value.
   */
  public ASN1(byte[] encoding) throws CodingException {
    asn1Object = DerCoder.decode(encoding);
  }

  /**
   * Get a component of the parsed structure, which must be a SEQUENCE.
   *
   * @param index the index, starting at 0.
   * @return the component.
   * @throws CodingException if the structure is no SEQUENCE or has no such component.
   */
  public ASN1Object getComponentAt(int index) throws CodingException {
    if (!(asn1Object instanceof SEQUENCE)) {
      throw new CodingException("The ASN.1 structure is no SEQUENCE.");
    }
    SEQUENCE sequence = (SEQUENCE) asn1Object;
    if (index < 0 || index >= sequence.countComponents()) {
      throw new CodingException("The SEQUENCE has no component " + index + ".");
    }
    return sequence.getComponentAt(index);
  }

  /**
   * Get the parsed value.
   *
   * @return the value.
   */
  public ASN1Object toASN1Object() {
    return asn1Object;
  }
}
