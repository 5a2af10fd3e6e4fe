// Stand-in for the outside ASN.1 library: a minimal replacement written for this project that hands the DER work to
// BouncyCastle's ASN.1 classes (org.bouncycastle.asn1).
package iaik.asn1;

import java.util.Vector;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSequence;

/**
 * The ASN.1 type SEQUENCE.
 */
public class SEQUENCE extends ASN1Object {

  /** The components, in order. */
  protected Vector<ASN1Object> components = new Vector<ASN1Object>();

  /**
   * Create an empty SEQUENCE.
   */
  public SEQUENCE() {
    super(ASN.SEQUENCE, null);
  }

  /**
   * Append a component.
   *
   * @param component the component to append.
   */
  public void addComponent(ASN1Object component) {
    if (component == null) {
      throw new NullPointerException("Argument \"component\" must not be null.");
    }
    components.addElement(component);
  }

  /**
   * Get a component.
   *
   * @param index the index, starting at 0.
   * @return the component.
   * @throws ArrayIndexOutOfBoundsException if there is no such component.
   */
  public ASN1Object getComponentAt(int index) {
    return components.elementAt(index);
  }

  /**
   * Get the number of components.
   *
   * @return the number of components.
   */
  int countComponents() {
    return components.size();
  }

  ASN1Primitive toPrimitive() {
    ASN1EncodableVector v = new ASN1EncodableVector();
    for (int i = 0; i < components.size(); i++) {
      v.add(components.elementAt(i).toPrimitive());
    }
    return new DERSequence(v);
  }

  /**
   * Get a short description of this value.
   *
   * @return "SEQUENCE " and the components.
   */
  public String toString() {
    return "SEQUENCE " + components;
  }
}
