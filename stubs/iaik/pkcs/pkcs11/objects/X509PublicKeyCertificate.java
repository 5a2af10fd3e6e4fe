// Stand-in for the outside PKCS#11 wrapper library: an X.509 public key certificate
// (read from the native module through JNA by Object.getInstance).
package iaik.pkcs.pkcs11.objects;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * An X.509 public key certificate.
 */
public class X509PublicKeyCertificate extends Certificate {

  /** The CKA_SUBJECT attribute: the DER subject name. */
  protected ByteArrayAttribute subject;

  /** The CKA_ID attribute: the identifier of the matching key. */
  protected ByteArrayAttribute id;

  /** The CKA_ISSUER attribute: the DER issuer name. */
  protected ByteArrayAttribute issuer;

  /** The CKA_SERIAL_NUMBER attribute: the DER serial number. */
  protected ByteArrayAttribute serialNumber;

  /** The CKA_VALUE attribute: the DER certificate. */
  protected ByteArrayAttribute value;

  /**
   * Creates the object with only the class and the certificate type present.
   */
  public X509PublicKeyCertificate() {
    subject = new ByteArrayAttribute(Attribute.SUBJECT);
    putAttribute(subject);
    id = new ByteArrayAttribute(Attribute.ID);
    putAttribute(id);
    issuer = new ByteArrayAttribute(Attribute.ISSUER);
    putAttribute(issuer);
    serialNumber = new ByteArrayAttribute(Attribute.SERIAL_NUMBER);
    putAttribute(serialNumber);
    value = new ByteArrayAttribute(Attribute.VALUE);
    putAttribute(value);
    getCertificateType().setLongValue(Long.valueOf(PKCS11Constants.CKC_X_509));
  }

  /**
   * @return the CKA_SUBJECT attribute: the DER subject name
   */
  public ByteArrayAttribute getSubject() {
    return subject;
  }

  /**
   * @return the CKA_ID attribute: the identifier of the matching key
   */
  public ByteArrayAttribute getId() {
    return id;
  }

  /**
   * @return the CKA_ISSUER attribute: the DER issuer name
   */
  public ByteArrayAttribute getIssuer() {
    return issuer;
  }

  /**
   * @return the CKA_SERIAL_NUMBER attribute: the DER serial number
   */
  public ByteArrayAttribute getSerialNumber() {
    return serialNumber;
  }

  /**
   * @return the CKA_VALUE attribute: the DER certificate
   */
  public ByteArrayAttribute getValue() {
    return value;
  }

}
