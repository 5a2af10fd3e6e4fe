// Stand-in for the outside PKCS#11 wrapper library: a certificate
// (read from the native module through JNA by Object.getInstance).
package iaik.pkcs.pkcs11.objects;

/**
 * A certificate.
 */
public class Certificate extends Storage {

  /** The CKA_CERTIFICATE_TYPE attribute: the certificate type. */
  protected LongAttribute certificateType;

  /**
   * Creates the object with only the class present.
   */
  public Certificate() {
    certificateType = new LongAttribute(Attribute.CERTIFICATE_TYPE);
    putAttribute(certificateType);
    getObjectClass().setLongValue(ObjectClass.CERTIFICATE);
  }

  /**
   * @return the CKA_CERTIFICATE_TYPE attribute: the certificate type
   */
  public LongAttribute getCertificateType() {
    return certificateType;
  }

}
