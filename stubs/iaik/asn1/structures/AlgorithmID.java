// Stand-in for the outside ASN.1 library: a minimal replacement written for this project that hands the DER work to
// BouncyCastle's ASN.1 classes (org.bouncycastle.asn1).
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * An AlgorithmIdentifier: <code>SEQUENCE { algorithm OBJECT IDENTIFIER, parameters ANY OPTIONAL }</code>.
 */
public class AlgorithmID implements Cloneable {

  /** The algorithm. */
  protected ObjectID algorithm;

  /** The parameters; <code>null</code> if absent. */
  protected ASN1Object parameter;

  /**
   * Create an algorithm identifier without parameters.
   *
   * @param algorithm the algorithm.
   */
  public AlgorithmID(ObjectID algorithm) {
    if (algorithm == null) {
      throw new NullPointerException("Argument \"algorithm\" must not be null.");
    }
    this.algorithm = algorithm;
  }

  /**
   * Parse an algorithm identifier.
   *
   * @param obj the ASN.1 AlgorithmIdentifier structure.
   * @throws CodingException if it is no AlgorithmIdentifier.
   */
  public AlgorithmID(ASN1Object obj) throws CodingException {
    if (obj == null) {
      throw new CodingException("No AlgorithmIdentifier given.");
    }
    AlgorithmIdentifier identifier;
    try {
      identifier = AlgorithmIdentifier.getInstance(DerCoder.encode(obj));
    } catch (RuntimeException ex) {
      throw new CodingException("Invalid AlgorithmIdentifier: " + ex.getMessage(), ex);
    }
    algorithm = new ObjectID(identifier.getAlgorithm().getId());
    ASN1Encodable parameters = identifier.getParameters();
    if (parameters != null) {
      try {
        parameter = DerCoder.decode(parameters.toASN1Primitive().getEncoded(ASN1Encoding.DER));
      } catch (java.io.IOException ex) {
        throw new CodingException("Invalid AlgorithmIdentifier parameters: " + ex.getMessage(), ex);
      }
    }
  }

  /**
   * Get the parameters.
   *
   * @return the parameters, <code>null</code> if absent.
   */
  public ASN1Object getParameter() {
    return parameter;
  }

  /**
   * Set the parameters.
   *
   * @param parameter the parameters, <code>null</code> for none.
   */
  public void setParameter(ASN1Object parameter) {
    this.parameter = parameter;
  }

  /**
   * Get the ASN.1 AlgorithmIdentifier structure.
   *
   * @return the SEQUENCE of algorithm and (if set) parameters.
   */
  public ASN1Object toASN1Object() {
    SEQUENCE sequence = new SEQUENCE();
    sequence.addComponent(algorithm);
    if (parameter != null) {
      sequence.addComponent(parameter);
    }
    return sequence;
  }

  /**
   * Copy this algorithm identifier; setting the parameters of the copy leaves this one unchanged.
   *
   * @return the copy.
   */
  public Object clone() {
    try {
      return super.clone();
    } catch (CloneNotSupportedException ex) {
      throw new InternalError(ex.toString());
    }
  }

  /**
   * Get a short description.
   *
   * @return algorithm and parameters.
   */
  public String toString() {
    return algorithm + (parameter != null ? " " + parameter : "");
  }
}
