package iaik.pkcs.pkcs11.provider.keyagreements;

import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11DhPrivateKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11DhPublicKey;

import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * This class specifies an extension to the generic
 * PKCS11X942DhKeyAgreementParameterSpec specification for the X9.42 Diffie Hellman Two-Pass key
 * agreement (without key confirmation).<br>
 * 
 * <pre>
 * CK_X9_42_DH2_DERIVE_PARAMS, CK_X9_42_DH2_DERIVE_PARAMS_PTR
 * 
 * CK_X9_42_DH2_DERIVE_PARAMS is a structure that provides the parameters to the CKM_X9_42_DH_DERIVE_SHA*_KDF
 * mechanisms in Two-Pass X9.42 DH key agreement schemes without key confirmation.
 * 
 * 
 * typedef struct CK_X9_42_DH2_DERIVE_PARAMS {
 * CK_EC_KDF_TYPE kdf;
 * CK_ULONG ulSharedDataLen;
 * CK_BYTE_PTR pSharedData;
 * CK_ULONG ulPublicDataLen2;
 * CK_BYTE_PTR pPublicData2;
 * CK_ULONG ulPrivateDataLen;
 * CK_OBJECT_HANDLE hPrivateData;
 * CK_ULONG ulPublicDataLen;
 * CK_BYTE_PTR pPublicData;
 * } CK_X9_42_DH2_DERIVE_PARAMS;
 *  
 * 
 * The fields of the structure have the following meanings:
 * kdf        key derivation function used on the shared secret value
 * ulSharedDataLen
 *            the length in bytes of the shared data
 * pSharedData
 *            some data shared between the two parties
 * ulPublicDataLen2
 *            the length in bytes of second other party's X9.42 DH public key value
 * pPublicData2
 *            pointer to second other party's X9.42 DH public key value
 * ulPrivateDataLen
 *            length of the your private key
 * hPrivateData
 *            if hPrivateData has the value CK_INVALID_HANDLE then pPublicData points to your own X9.42
 *            DH public key value
 *            otherwise pPublicData points to your X9.42 DH private key which has key length len
 *            hPrivateData is the handle of your X9.42 DH private key
 * ulPublicDataLen
 *            other party's X9.42 DH public key size. This field must be set to 0 if pPublicData points
 *            to your key
 * pPublicData
 *            pointer to other party's X9.42 DH public key value, or your own key value
 * For more information on sharing random data, and for information on ASN.1 encoding conventions for the
 * CK_X9_42_DH2_DERIVE_PARAMS values, please refer to the relevant standard (ANSI X9.42).
 * 
 * </pre>
 */
public class PKCS11X942Dh2KeyAgreementParameterSpec extends PKCS11X942DhKeyAgreementParameterSpec {

  /**
   * Create a new PKCS11X942Dh2KeyAgreementParameterSpec.
   * 
   * @param tokenManager
   *          the pkcs#11 token to work on.
   * @param keyTemplate
   *          the key template for the derived key.
   * @param useROSession
   *          whether to use a read-only session.
   * @param useUserSession
   *          whether key agreement may require user role authorization.
   * @param keyData
   *          the first part of the public data of the other key agreement parties
   *          to derive the shared secret <code>Z</code> with.
   * @param publicData
   *          the second part of the public data of the other key agreement parties
   *          to derive the shared secret <code>Z</code> with.
   * @param privateData
   *          the own private key object of type IAIKPKCS11DhPrivateKey.
   */
  public PKCS11X942Dh2KeyAgreementParameterSpec(TokenManager tokenManager, Key keyTemplate,
      boolean useROSession, boolean useUserSession, PublicKey keyData, PublicKey publicData,
      PrivateKey privateData) {
    // The key checks run after the super constructor, in order keyData, publicData, privateData;
    // the first mismatch aborts construction. A null argument fails instanceof and also throws
    // InvalidKeyException.
    super(tokenManager, keyTemplate, useROSession, useUserSession);

    // check keyData
    try {
      if (!(keyData instanceof IAIKPKCS11DhPublicKey))
          throw new InvalidKeyException("key data must be of type IAIKPKCS11DhPublicKey");
      this.keyData = (IAIKPKCS11DhPublicKey) keyData;
    
      // check publicData and privateData
    
      if (!(publicData instanceof IAIKPKCS11DhPublicKey))
          throw new InvalidKeyException("publicData must be of type IAIKPKCS11DhPublicKey");
      this.publicData = (IAIKPKCS11DhPublicKey) publicData;

      if (!(privateData instanceof IAIKPKCS11DhPrivateKey))
          throw new InvalidKeyException("privateData must be of type IAIKPKCS11DhPrivateKey");
      this.privateData = (IAIKPKCS11DhPrivateKey) privateData;
    }
    catch(Throwable ex) {
      // Rethrows the InvalidKeyException unchanged, although the constructor declares no checked
      // exception. Callers that catch only runtime exceptions will miss it.
      throw throwUnchecked(ex);
    }
  }

  /**
   * Create a new PKCS11X942Dh2KeyAgreementParameterSpec with a default session
   * role (in case of a ro session the user role will be set to true).
   * 
   * @param keyTemplate
   *          the key template for the derived key.
   * @param keyData
   *          the first part of the public data of the other key agreement parties
   *          to derive the shared secret <code>Z</code> with.
   * @param publicData
   *          the second part of the public data of the other key agreement parties
   *          to derive the shared secret <code>Z</code> with.
   * @param privateData
   *          the own private key object of type IAIKPKCS11DhPrivateKey.
   */
  public PKCS11X942Dh2KeyAgreementParameterSpec(Key keyTemplate, PublicKey keyData,
      PublicKey publicData, PrivateKey privateData) {
    // Same checks as above, with the default session role from the superclass.
    super(keyTemplate);

    // check keyData
    try {
      if (!(keyData instanceof IAIKPKCS11DhPublicKey))
          throw new InvalidKeyException("key data must be of type IAIKPKCS11DhPublicKey");
      this.keyData = (IAIKPKCS11DhPublicKey) keyData;
    
      // check publicData and privateData
      if (!(publicData instanceof IAIKPKCS11DhPublicKey))
          throw new InvalidKeyException("publicData must be of type IAIKPKCS11DhPublicKey");
      this.publicData = (IAIKPKCS11DhPublicKey) publicData;

      if (!(privateData instanceof IAIKPKCS11DhPrivateKey))
          throw new InvalidKeyException("privateData must be of type IAIKPKCS11DhPrivateKey");
      this.privateData = (IAIKPKCS11DhPrivateKey) privateData;
    }
    catch(Throwable ex) {
      throw throwUnchecked(ex);
    }
  }

  /**
   * Create a new PKCS11X942Dh2KeyAgreementParameterSpec.
   * 
   * @param tokenManager
   *          the pkcs#11 token to work on.
   * @param keyTemplate
   *          the key template for the derived key.
   * @param useROSession
   *          whether to use a read-only session.
   * @param useUserSession
   *          whether key agreement requires user role authorization.
   * @param keyDerivationType
   *          Key derivation function type CK_EC_KDF_TYPE. E.g. PKCS11Constants.CKD_NULL = 1L
   * @param sharedData
   *          some data shared between the two parties
   * @param keyData
   *          the first part of the public data of the other key agreement parties
   *          to derive the shared secret <code>Z</code> with.
   * @param publicData
   *          the second part of the public data of the other key agreement parties
   *          to derive the shared secret <code>Z</code> with.
   * @param privateData
   *          the own private key object of type IAIKPKCS11DhPrivateKey.
   */
  public PKCS11X942Dh2KeyAgreementParameterSpec(TokenManager tokenManager, Key keyTemplate,
      boolean useROSession, boolean useUserSession, long keyDerivationType, byte[] sharedData,
      PublicKey keyData, PublicKey publicData, PrivateKey privateData) {
    // Same checks; the KDF type and shared data are handled by the superclass constructor.
    super(tokenManager, keyTemplate, useROSession, useUserSession, keyDerivationType, sharedData);

    // check keyData
    try {
      if (!(keyData instanceof IAIKPKCS11DhPublicKey))
          throw new InvalidKeyException("key data must be of type IAIKPKCS11DhPublicKey");
      this.keyData = (IAIKPKCS11DhPublicKey) keyData;
    
      // check publicData and privateData
      if (!(publicData instanceof IAIKPKCS11DhPublicKey))
          throw new InvalidKeyException("publicData must be of type IAIKPKCS11DhPublicKey");
      this.publicData = (IAIKPKCS11DhPublicKey) publicData;

      if (!(privateData instanceof IAIKPKCS11DhPrivateKey))
          throw new InvalidKeyException("privateData must be of type IAIKPKCS11DhPrivateKey");
      this.privateData = (IAIKPKCS11DhPrivateKey) privateData;
    }
    catch(Throwable ex) {
      throw throwUnchecked(ex);
    }
  }

  /**
   * Create a new PKCS11X942Dh2KeyAgreementParameterSpec with a default session
   * role (in case of a ro session the user role will be set to true).
   * 
   * @param keyTemplate
   *          the key template for the derived key.
   * @param keyDerivationType
   *          Key derivation function type CK_EC_KDF_TYPE. E.g. PKCS11Constants.CKD_NULL = 1L
   * @param sharedData
   *          some data shared between the two parties
   * @param keyData
   *          the first part of the public data of the other key agreement parties
   *          to derive the shared secret <code>Z</code> with.
   * @param publicData
   *          the second part of the public data of the other key agreement parties
   *          to derive the shared secret <code>Z</code> with.
   * @param privateData
   *          the own private key object of type IAIKPKCS11DhPrivateKey.
   */
  public PKCS11X942Dh2KeyAgreementParameterSpec(Key keyTemplate,
      long keyDerivationType, byte[] sharedData, PublicKey keyData,
      PublicKey publicData, PrivateKey privateData) {
    // Same checks, with default session role plus KDF type and shared data.
    super(keyTemplate, keyDerivationType, sharedData);

    // check keyData
    try {
      if (!(keyData instanceof IAIKPKCS11DhPublicKey))
          throw new InvalidKeyException("key data must be of type IAIKPKCS11DhPublicKey");
      this.keyData = (IAIKPKCS11DhPublicKey) keyData;
    
     // check publicData and privateData
      if (!(publicData instanceof IAIKPKCS11DhPublicKey))
          throw new InvalidKeyException("publicData must be of type IAIKPKCS11DhPublicKey");
      this.publicData = (IAIKPKCS11DhPublicKey) publicData;

      if (!(privateData instanceof IAIKPKCS11DhPrivateKey))
          throw new InvalidKeyException("privateData must be of type IAIKPKCS11DhPrivateKey");
      this.privateData = (IAIKPKCS11DhPrivateKey) privateData;
    }
    catch(Throwable ex) {
      throw throwUnchecked(ex);
    }
  }

  /**
   * Get the public data value of the other party in use.
   */
  public byte[] getPublicData() {
    // BigInteger.toByteArray gives big-endian two's complement and can add a leading zero byte.
    // Example: Y = 255 yields {0x00, 0xFF}, two bytes, not one.
    return keyData.getY().toByteArray();
  }

  /**
   * Get the second public data value of the other party in use.
   */
  public byte[] getPublicData2() {
    // Same encoding as getPublicData, applied to the second public key.
    return publicData.getY().toByteArray();     
  }

  /**
   * Get the private value length of the parameters of the second public data key.
   */
  public int getPrivateDataLen() {
    // Read from the parameters of publicData, not from privateData.
    return publicData.getParams().getL();
  }

  /**
   * Get the value of the private data.
   * 
   * @return the key object of the own private key.
   */
  public iaik.pkcs.pkcs11.objects.Object getPrivateData() {
    // Returns the PKCS#11 object behind the provider key, not the wrapper itself.
    return privateData.getKeyObject();
  }

  /**
   * Rethrows the given throwable without wrapping it, also if it is a checked exception.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException throwUnchecked(Throwable throwable) throws T {
    // The cast to T is unchecked and erased, so the throwable is thrown as-is. The method never
    // returns normally; the RuntimeException return type only lets callers write "throw
    // throwUnchecked(ex)".
    throw (T) throwable;
  }

  /**
   * The second public key of the other party: (type IAIKPKCS11DhPublicKey).
   */
  private IAIKPKCS11DhPublicKey publicData;

  /**
   * The private key authenticating this party. (type
   * IAIKPKCS11DhPrivateKey).
   */
  private IAIKPKCS11DhPrivateKey privateData;

  /**
   * The public key of the other party: (type IAIKPKCS11DhPublicKey).
   */
  private IAIKPKCS11DhPublicKey keyData;
}
