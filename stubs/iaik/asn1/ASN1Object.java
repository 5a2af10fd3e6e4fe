// Stand-in for the outside ASN.1 library: a minimal replacement written for this project that hands the DER work to
// BouncyCastle's ASN.1 classes (org.bouncycastle.asn1).
package iaik.asn1;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Null;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;

/**
 * An ASN.1 value. The types the callers build (INTEGER, BIT_STRING, OCTET_STRING, ObjectID, SEQUENCE) have their
 * own subclasses; any other type met while decoding is kept as an instance of this class holding the BouncyCastle
 * object, so that it encodes back unchanged.
 */
public class ASN1Object {

  /** The type of this value; <code>null</code> for a type the stand-in does not know. */
  protected ASN asnType;

  /** The BouncyCastle object for a value of a type without its own subclass. */
  protected ASN1Primitive primitive;

  /**
   * Create a value of the given type.
   *
   * @param asnType the type, may be <code>null</code>.
   * @param primitive the BouncyCastle object (only for types without their own subclass).
   */
  ASN1Object(ASN asnType, ASN1Primitive primitive) {
    this.asnType = asnType;
    this.primitive = primitive;
  }

  /**
   * Check whether this value is of the given type.
   *
   * @param type the type to check for, e.g. {@link ASN#OCTET_STRING}.
   * @return <code>true</code> if it is of that type.
   */
  public boolean isA(ASN type) {
    return asnType != null && asnType == type;
  }

  /**
   * Get the BouncyCastle form of this value, for encoding.
   *
   * @return the BouncyCastle object.
   */
  ASN1Primitive toPrimitive() {
    return primitive;
  }

  /**
   * Create the stand-in value for a decoded BouncyCastle object.
   *
   * @param p the BouncyCastle object.
   * @return the stand-in value.
   */
  static ASN1Object fromPrimitive(ASN1Primitive p) {
    if (p instanceof ASN1Integer) {
      return new INTEGER(((ASN1Integer) p).getValue());
    }
    if (p instanceof ASN1OctetString) {
      return new OCTET_STRING(((ASN1OctetString) p).getOctets());
    }
    if (p instanceof ASN1BitString) {
      return new BIT_STRING((ASN1BitString) p);
    }
    if (p instanceof ASN1ObjectIdentifier) {
      return new ObjectID(((ASN1ObjectIdentifier) p).getId());
    }
    if (p instanceof ASN1Sequence) {
      SEQUENCE sequence = new SEQUENCE();
      ASN1Sequence s = (ASN1Sequence) p;
      for (int i = 0; i < s.size(); i++) {
        sequence.addComponent(fromPrimitive(s.getObjectAt(i).toASN1Primitive()));
      }
      return sequence;
    }
    if (p instanceof ASN1Null) {
      return new ASN1Object(ASN.NULL, p);
    }
    return new ASN1Object(null, p);
  }

  /**
   * Get a short description of this value.
   *
   * @return type and value.
   */
  public String toString() {
    return (asnType != null ? asnType.toString() : "ASN1Object") + " " + primitive;
  }
}
