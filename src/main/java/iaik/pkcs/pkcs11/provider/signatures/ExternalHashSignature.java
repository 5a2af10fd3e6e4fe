package iaik.pkcs.pkcs11.provider.signatures;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.provider.DelegateProvider;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;

/**
 * Base class for signatures where the hashing takes place in an external (delegate) MessageDigestSpi.
 * If the hash value of the data is to be signed (or verified), the update operations 
 * (updateBytes) take place in the digest. On finishSign/finishVerify, the final
 * digest value is retrieved and an additional postprocessing of the hash bytes 
 * can take place, before the signing / verifying operation with this hash happens.
 * 
 *
 */
public abstract class ExternalHashSignature extends PKCS11Signature {
  
  /**
   * Created on the first key set and reused, reset, on later ones.
   */
  protected java.security.MessageDigest digest;

  protected ExternalHashSignature() {
    super();
  }

  /**
   * Throws IAIKPkcs11Exception if the delegate provider has no engine for getDigestName().
   */
  protected java.security.MessageDigest createDigest() {
    DelegateProvider delegateProvider;
      
    if (tokenManager != null) {
      delegateProvider = tokenManager.getProvider().getDelegateProvider();
    } else {
      // try global delegate provider
      delegateProvider = IAIKPkcs11.getGlobalDelegateProvider();
    }
    
    String digestId = getDigestName();
    java.security.MessageDigest md = delegateProvider.getMessageDigest(digestId);
    if (md == null) {
      throw new IAIKPkcs11Exception("Could not get delegate message digest engine for "+digestId);
    }
    
    return md;
  }
  
  /**
   * Gets the algorithm name for the getMessageDigest method of the delegate 
   * provider.
   * @return The MessageDigestSpi algorithm name.
   */
  protected abstract String getDigestName();

  /**
   * Does some additional processing on the raw digest. 
   * @param raw The raw message digest. The postprocessed data will be used by the PKCS#11 token.
   * @return The postprocessed hash value.
   */
  protected byte[] postProcessDigest(byte[] raw) {
    // default: returns just raw hash
    return raw;
  }

  protected abstract Mechanism getMechanism();

  protected void setVerifyKey(PublicKey verificationKey) throws InvalidKeyException {
    super.setVerifyKey(verificationKey);
    // Reset drops data hashed under a previous key or an unfinished operation.
    if (digest == null) 
      digest = createDigest();
    else
      digest.reset();
  }

  protected void setSignKey(PrivateKey signatureKey) throws InvalidKeyException {
    super.setSignKey(signatureKey);
    if (digest == null) 
      digest = createDigest();
    else
      digest.reset();
  }

  /**
   * Data goes only to the local digest; the token sees just the final, postprocessed hash.
   */
  protected void updateByte(byte input) throws SignatureException {
    if (!keyInitialized) {
      throw new java.security.SignatureException("Signature object not initialzed");
    }
    
    digest.update(input);
  }
  
  protected void updateBytes(byte[] inputBuffer, int inOfs, int inLen) throws SignatureException {
    if (!keyInitialized) {
      throw new java.security.SignatureException("Signature object not initialzed");
    }
    
    digest.update(inputBuffer, inOfs, inLen);
  }
  
  protected byte[] finishSign() throws SignatureException {
    // 1 is the sign mode
    if (mode != 1) {
      throw new java.security.SignatureException("Signature object not in sign state");
    }
    if (!keyInitialized) {
      throw new java.security.SignatureException("Signature object not initialzed");
    }
    // A finished token operation cannot be reused, so a new one is started before each sign after
    // the first.
    if (!operationActive) {
      try {
        initOperation(); // a new signature instance is needed after an operation has been finished
      } catch (InvalidKeyException ex) {
        throw new IAIKPkcs11Exception("Could not reinitialize PKCS#11 signature for next operation: "+ex.toString());
      }
    }
    
    byte[] signature;
    
    // create the digest
    byte[] hashData = postProcessDigest(digest.digest());//triggers digest reset
    
    // sign
    try {
      // digest() has already reset the digest, so data must be fed again even if signing fails.
      signature = session.sign(hashData);
      // Cleared only on success; after a TokenException the flag stays set, so releaseSession
      // closes the session.
      operationActive = false;
    } catch (TokenException ex) {
      throw new java.security.SignatureException(ex.toString());
    } finally {
      // The session is released in every outcome.
      releaseSession();
    }
    
    return signature;
  }

  protected boolean finishVerify(byte[] signatureToVerify) throws SignatureException {
    // 2 is the verify mode
    if (mode != 2) {
      throw new java.security.SignatureException("Signature object not in verify state");
    }
    if (!keyInitialized) {
      throw new java.security.SignatureException("Signature object not initialzed");
    }
    if (!operationActive) {
      try {
        initOperation(); // a new signature instance is needed after an operation has been finished
      } catch (InvalidKeyException ex) {
        throw new IAIKPkcs11Exception("Could not reinitialize PKCS#11 signature for next operation: "+ex.toString());
      }
    }
    
    // The digest resets here, before verification, whatever its result.
    byte[] hashData = postProcessDigest(digest.digest());//triggers digest reset
    boolean validSignature;
    
    try {
      session.verify(hashData, signatureToVerify);
      validSignature = true;
      operationActive = false;
    } catch (PKCS11Exception ex) {
      // Only CKR_SIGNATURE_INVALID counts as a completed operation; other token errors are thrown
      // and leave operationActive set, so releaseSession closes the session.
      if (ex.getErrorCode() == PKCS11Constants.CKR_SIGNATURE_INVALID) {
        validSignature = false;
        operationActive = false;
      } else {
        throw new java.security.SignatureException(ex.toString());
      }
    } catch (TokenException ex) {
      throw new java.security.SignatureException(ex.toString());
    } finally {
      releaseSession();
    }
    
    return validSignature;
  }

}
