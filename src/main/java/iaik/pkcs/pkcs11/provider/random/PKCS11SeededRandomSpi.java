package iaik.pkcs.pkcs11.provider.random;

import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.security.GeneralSecurityException;

/**
 * SecureRandomSpi implementation which seeds a local secure random
 * using a specific token. This secure random is used as normal 
 * secure random. 
 * 
 *
 */
public class PKCS11SeededRandomSpi extends PKCS11RandomSpi {

  /**
   * False until the first seedDelegate call; after that all output comes from the delegate.
   * engineGenerateSeed is inherited and still reads from the token or delegate directly.
   */
  protected boolean seeded;
  
  public PKCS11SeededRandomSpi() {
    super();
  }
  
  public PKCS11SeededRandomSpi(TokenManager tokenManager) {
    super(tokenManager);
  }
  
  /**
   * Number of seed bytes drawn once from the token RNG or the delegate.
   */
  protected int getSeedLength() {
    return 128;
  }
  
  /**
   * The delegate is created here even when the token has an RNG, because the superclass creates it
   * only on the delegate path. The token RNG supplies the seed when available; token errors are
   * handled as in the superclass.
   */
  protected void seedDelegate() {
    int seedLength = getSeedLength();
    
    // first init the delegate engine if it wasn't already
    if (delegateRandom == null)
      try {
        initDelegateRandom();
      } catch (GeneralSecurityException ex) {
        throw new IAIKPkcs11Exception("Could not initialize software delegate secure random: "+ex);
      }
      
    // get the seed bytes
    byte[] seedBytes;
    if (useDelegate) {
      seedBytes = delegateRandom.generateSeed(seedLength);
    } else {
      if (!sessionOpened) {
        initSession();
      }
      
      try {
        seedBytes = session.generateRandom(seedLength);
      } catch (TokenException ex) {
        if (ex instanceof PKCS11Exception) {
          if (((PKCS11Exception) ex).getErrorCode() == PKCS11Constants.CKR_USER_NOT_LOGGED_IN) {
            // the session is not authorized; try to login
            try {
              tokenManager.makeAuthorizedSession(session, null);
              seedBytes = session.generateRandom(seedLength);
            } catch (TokenException e) {
              throw new IAIKPkcs11Exception(ex.toString());
            }
          } else {
            throw new IAIKPkcs11Exception(ex.toString());
          }
        } else {
          throw new IAIKPkcs11Exception(ex.toString());
        }
      } finally {
        closeSession();
      }
    }
    
    // seed the delegate engine
    delegateRandom.setSeed(seedBytes);
    
    seeded = true;
  }
  
  protected void engineNextBytes(byte[] arrayToFill) {
    if (arrayToFill == null) {
      throw new NullPointerException("Argument \"arrayToFill\" must not be null.");
    }
    
    // Seeding is deferred to first use, so construction needs no token session.
    if (!seeded)
      seedDelegate();
    
    delegateRandom.nextBytes(arrayToFill);
  }
  
  /**
   * Adds the specified seed bytes to the seed of the PRNG.
   * @param seedBytes Seed bytes.
   */
  protected void engineSetSeed(byte[] seedBytes) {
    if (seedBytes == null) {
      throw new NullPointerException("Argument \"seedBytes\" must not be null.");
    }
    
    // Seeding first means the caller's bytes add to the token-derived seed instead of being the
    // only seed.
    if (!seeded)
      seedDelegate();
    
    delegateRandom.setSeed(seedBytes);
  }
  
}
