// Stand-in for the outside ASN.1 library: a minimal replacement written for this project that hands the DER work to
// BouncyCastle's ASN.1 classes (org.bouncycastle.asn1).
package iaik.asn1;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;

/**
 * The ASN.1 type OBJECT IDENTIFIER. {@link #getValue()} returns the dotted string.
 */
public class ObjectID extends ASN1Object {

  /** The BouncyCastle object identifier. */
  protected ASN1ObjectIdentifier oid;

  /**
   * Create an object identifier.
   *
   * @param objectID the identifier in dotted form, e.g. "1.2.840.10045.2.1".
   * @throws IllegalArgumentException if the string is no valid object identifier.
   */
  public ObjectID(String objectID) {
    super(ASN.OBJECT_ID, null);
    this.oid = new ASN1ObjectIdentifier(objectID);
  }

  /**
   * Get the identifier.
   *
   * @return the dotted string.
   */
  public Object getValue() {
    return oid.getId();
  }

  ASN1Primitive toPrimitive() {
    return oid;
  }

  /**
   * Compare by the identifier.
   *
   * @param other the object to compare with.
   * @return <code>true</code> if it is an ObjectID with the same identifier.
   */
  public boolean equals(Object other) {
    return (other instanceof ObjectID) && oid.equals(((ObjectID) other).oid);
  }

  /**
   * Get the hash code of the identifier.
   *
   * @return the hash code.
   */
  public int hashCode() {
    return oid.hashCode();
  }

  /**
   * Get the identifier.
   *
   * @return the dotted string.
   */
  public String toString() {
    return oid.getId();
  }
}
