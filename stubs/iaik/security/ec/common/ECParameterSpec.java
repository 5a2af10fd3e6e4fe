// Stand-in for the outside EC library: a minimal replacement written for this project that hands the curve work to
// the JDK and BouncyCastle (org.bouncycastle.asn1.x9, org.bouncycastle.jcajce).
package iaik.security.ec.common;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.security.ec.errorhandling.InvalidCurveParameterSpecException;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.jcajce.provider.asymmetric.util.EC5Util;

/**
 * EC domain parameters of a named curve (the stand-in knows only the curves of BouncyCastle's
 * {@link ECNamedCurveTable}).
 */
public class ECParameterSpec extends java.security.spec.ECParameterSpec {

  /** Whether {@link #toASN1Object()} gives the curve's OID (<code>true</code>) or the explicit parameters. */
  protected static boolean defaultOIDEncoding = false;

  /** The named curves, as pairs {String oid, java.security.spec.ECParameterSpec}; built on first use. */
  private static Vector<Object[]> namedCurves;

  /** The OID of the curve. */
  protected ObjectID oid;

  /**
   * Create the parameters of a named curve.
   *
   * @param oid the OID of the curve.
   * @param params the domain parameters.
   */
  protected ECParameterSpec(ObjectID oid, java.security.spec.ECParameterSpec params) {
    super(new EllipticCurve(params.getCurve()), params.getGenerator(), params.getOrder(), params.getCofactor());
    this.oid = oid;
  }

  /**
   * Find the named curve with the given domain parameters.
   *
   * @param params the domain parameters.
   * @return the parameters of the named curve.
   * @throws InvalidCurveParameterSpecException if the parameters are not those of a named curve.
   */
  public static ECParameterSpec getParameterSpec(java.security.spec.ECParameterSpec params)
      throws InvalidCurveParameterSpecException {
    if (params instanceof ECParameterSpec) {
      return (ECParameterSpec) params;
    }
    if (params == null) {
      throw new InvalidCurveParameterSpecException("No EC domain parameters given.");
    }
    Vector<Object[]> curves = getNamedCurves();
    for (int i = 0; i < curves.size(); i++) {
      Object[] entry = curves.elementAt(i);
      java.security.spec.ECParameterSpec named = (java.security.spec.ECParameterSpec) entry[1];
      if (named.getCurve().equals(params.getCurve()) && named.getGenerator().equals(params.getGenerator())
          && named.getOrder().equals(params.getOrder()) && named.getCofactor() == params.getCofactor()) {
        return new ECParameterSpec(new ObjectID((String) entry[0]), params);
      }
    }
    throw new InvalidCurveParameterSpecException("The EC domain parameters are not those of a named curve.");
  }

  /**
   * Set whether {@link #toASN1Object()} gives the curve's OID (for all instances).
   *
   * @param oidEncoding <code>true</code> for the OID, <code>false</code> for the explicit parameters.
   */
  public static void setDefaultOIDEncoding(boolean oidEncoding) {
    defaultOIDEncoding = oidEncoding;
  }

  /**
   * Get the curve, which can encode points.
   *
   * @return the curve.
   */
  public EllipticCurve getCurve() {
    return (EllipticCurve) super.getCurve();
  }

  /**
   * Get the ASN.1 form of these parameters: the curve's OID if the OID encoding is set (see
   * {@link #setDefaultOIDEncoding(boolean)}), otherwise the explicit ECParameters SEQUENCE.
   *
   * @return the ASN.1 form.
   */
  public ASN1Object toASN1Object() {
    if (defaultOIDEncoding) {
      return oid;
    }
    X9ECParameters x9 = ECNamedCurveTable.getByOID(new ASN1ObjectIdentifier((String) oid.getValue()));
    try {
      return DerCoder.decode(x9.getEncoded(ASN1Encoding.DER));
    } catch (IOException | CodingException ex) {
      throw new IllegalStateException("The EC domain parameters cannot be encoded: " + ex);
    }
  }

  /**
   * Get the named curves of BouncyCastle's table in JDK form, built on first use.
   *
   * @return pairs {String oid, java.security.spec.ECParameterSpec}.
   */
  private static synchronized Vector<Object[]> getNamedCurves() {
    if (namedCurves == null) {
      Vector<Object[]> curves = new Vector<Object[]>();
      for (Enumeration<?> names = ECNamedCurveTable.getNames(); names.hasMoreElements();) {
        String name = (String) names.nextElement();
        ASN1ObjectIdentifier curveOid = ECNamedCurveTable.getOID(name);
        X9ECParameters x9 = ECNamedCurveTable.getByName(name);
        if (curveOid != null && x9 != null) {
          curves.addElement(new Object[] {curveOid.getId(), EC5Util.convertToSpec(x9)});
        }
      }
      namedCurves = curves;
    }
    return namedCurves;
  }
}
