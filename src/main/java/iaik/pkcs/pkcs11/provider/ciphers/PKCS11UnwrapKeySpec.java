/*
 * Carries a key template and an optional IV for unwrapping a key with the PKCS#11 provider.
 */
package iaik.pkcs.pkcs11.provider.ciphers;

/**
 * This is a helper class for additional information needed by the PKCS#11 provider.
 */
public class PKCS11UnwrapKeySpec extends iaik.pkcs.pkcs11.provider.spec.PKCS11Spec implements
    java.security.spec.AlgorithmParameterSpec
{

  protected iaik.pkcs.pkcs11.objects.Key keyTemplate;

  private javax.crypto.spec.IvParameterSpec iv;

  public PKCS11UnwrapKeySpec(iaik.pkcs.pkcs11.objects.Key keyTemplate) {
    this.keyTemplate = keyTemplate;
    this.iv = null;
  }

  public PKCS11UnwrapKeySpec(iaik.pkcs.pkcs11.objects.Key keyTemplate,
      javax.crypto.spec.IvParameterSpec iv) {
    this.keyTemplate = keyTemplate;
    this.iv = iv;
  }

  public iaik.pkcs.pkcs11.objects.Key getKeyTemplate() {

    return this.keyTemplate;
  }

  public javax.crypto.spec.IvParameterSpec getIV() {

    // Each call builds a new IvParameterSpec from the stored IV's bytes, so callers never get the
    // held object itself; returns null when no IV was given.
    if (null != iv) {
      return new javax.crypto.spec.IvParameterSpec(iv.getIV());
    } else {
      return null;
    }
  }

}
