package iaik.pkcs.pkcs11.provider.signatures;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;

/**
 * Base class for signatures that cannot process data on update, as the PKCS#11 
 * token does not offer an update operation function. A buffered signature class
 * will buffer all update data and will do one PKCS#11 sign/verify operatin on finishSign/finishVerify.
 * 
 *
 */
public abstract class PKCS11BufferingSignature extends PKCS11Signature {
  
  /**
   * Holds all update data in memory until finish; it grows beyond 64 bytes as needed.
   */
  protected ByteArrayOutputStream buffer;
  
  protected PKCS11BufferingSignature() {
    super();
    // buffer has an initial capacity of 64 Bytes
    buffer = new ByteArrayOutputStream(64);
  }

  protected abstract Mechanism getMechanism();

  /**
   * Reset drops data buffered under a previous key.
   */
  protected void setVerifyKey(PublicKey verificationKey) throws InvalidKeyException {
    super.setVerifyKey(verificationKey);
    buffer.reset();
  }

  protected void setSignKey(PrivateKey signatureKey) throws InvalidKeyException {
    super.setSignKey(signatureKey);
    buffer.reset();
  }

  protected void updateBytes(byte[] inputBuffer, int inOfs, int inLen) throws SignatureException {
    if (!keyInitialized) {
      throw new java.security.SignatureException("Signature object not initialzed");
    }
    
    // ByteArrayOutputStream throws IndexOutOfBoundsException for an offset or length outside
    // inputBuffer.
    buffer.write(inputBuffer, inOfs, inLen);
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
    
    // sign
    try {
      // The whole buffered message goes to the token in one sign call.
      signature = session.sign(buffer.toByteArray());
      // Cleared only on success; after a TokenException the flag stays set, so releaseSession
      // closes the session.
      operationActive = false;
    } catch (TokenException ex) {
      throw new java.security.SignatureException(ex.toString());
    } finally {
      releaseSession();
      // Cleared whether signing succeeded or not, so after a failure the data must be supplied
      // again.
      buffer.reset();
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
    
    boolean validSignature;
    
    try {
      session.verify(buffer.toByteArray(), signatureToVerify);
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
      // Cleared in every outcome, so the next verification starts from empty data.
      buffer.reset();
    }
      
    return validSignature;
  }

}
