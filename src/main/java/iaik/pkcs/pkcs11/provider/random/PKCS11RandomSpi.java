package iaik.pkcs.pkcs11.provider.random;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.provider.DelegateProvider;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.PKCS11EngineClass;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;

/**
 * SecureRandomSpi implementation for PKCS#11.
 * It uses the random number generator functionality of the PKCS#11 token
 * if available. Otherwise, it uses a local delegate random number generator.
 * 
 *
 */
public class PKCS11RandomSpi extends SecureRandomSpi implements PKCS11EngineClass {
  
  protected TokenManager tokenManager;
  protected Session session;
  /**
   * True between initSession and closeSession; each token operation closes the session in its
   * finally block, so every call starts a fresh one.
   */
  protected boolean sessionOpened;
  
  /** 
   * If true, not the token's RNG is used, but the local delegate software secure random. 
   */
  protected boolean useDelegate;
  
  /**
   * Set only on the delegate path here; a subclass may also create it.
   */
  protected SecureRandom delegateRandom;
  
  /**
   * Uses the token manager of the current provider instance and throws if no provider instance
   * exists. The random source is fixed once, here.
   */
  public PKCS11RandomSpi() {
    if (IAIKPkcs11.getProviderInstanceCount() > 0) {
      // initialize token manager
      tokenManager = IAIKPkcs11.getCurrentProviderInstance().getTokenManager();
      selectRandomSource();
    } else {
      throw new IAIKPkcs11Exception("No instance of IAIKPkcs11 available.");
    }
  }
  
  public PKCS11RandomSpi(TokenManager tokenManager) {
    if (tokenManager == null) {
      throw new NullPointerException("Argument \"tokenManager\" must not be null.");
    }
    
    this.tokenManager = tokenManager;
    selectRandomSource();
  }
  
    /**
     * The answer comes from the given token manager: true only if a token exists and reports an
     * RNG; no token or unreadable token info gives false.
     */
    public boolean isSupportedBy(TokenManager tokenManager) {
    try {
      Token token = tokenManager.getToken();
      return (token != null) ? token.getTokenInfo().isRNG() : false;//can use token random if there is one.
    } catch (TokenException ex) {
      return false;
    }
  }

  /**
   * Retrieves information about the PKCS#11 token and sets up either token random as
   * random source or a delegate random source. Then, this delegate random will
   * be used all the time.
   */
  protected void selectRandomSource() {
    // A missing token or a token without an RNG selects the delegate; tokenHasRng is true when the
    // token RNG can be used.
    try {
      Token token = tokenManager.getToken();
      boolean tokenHasRng = (token != null) ? token.getTokenInfo().isRNG() : false;//can use token random if there is one.
      
      if (!tokenHasRng) {
        // use a delegate random source
        useDelegate = true;
        initDelegateRandom();
      } else {
        // use token's local random source
        useDelegate = false;
      }
    } catch (TokenException ex) {
      throw new IAIKPkcs11Exception("Could not get token info: "+ex);
    } catch (GeneralSecurityException ex) {
      throw new IAIKPkcs11Exception("Could not instantiate delegate secure random: "+ex);
    }
  }
  
  /**
   * Takes the delegate provider from the token manager's provider if there is one, else the global
   * one; throws if it yields no engine for the algorithm.
   */
  protected void initDelegateRandom() throws GeneralSecurityException {
    DelegateProvider delegateProvider;
      
    if (tokenManager != null) {
      delegateProvider = tokenManager.getProvider().getDelegateProvider();
    } else {
      // try global delegate provider
      delegateProvider = IAIKPkcs11.getGlobalDelegateProvider();
    }
    
    String algorithm = getDelegateAlgorithm();
    delegateRandom = delegateProvider.getSecureRandom(algorithm);
    if (delegateRandom == null) {
      throw new IAIKPkcs11Exception("Could not get delegate secure random engine for "+algorithm);
    }
  }
  
  /**
   * Gets the name of the algorithm used to select the appropriate 
   * delegate provider.
   * @return The algorithm name.
   */
  protected String getDelegateAlgorithm() {
    // Subclasses may override this to choose another delegate algorithm.
    return "SHA1PRNG";
  }
  
  /**
   * Fills the specified array with pseudo random bytes.
   * @param arrayToFill The array to fill.
   */
  protected void engineNextBytes(byte[] arrayToFill) {
    if (arrayToFill == null) {
      throw new NullPointerException("Argument \"arrayToFill\" must not be null.");
    }
    
    if (useDelegate) {
      delegateRandom.nextBytes(arrayToFill);
    } else {
      // The token path opens a session lazily; initSession fails if the token has no RNG.
      if (!sessionOpened) {
        initSession();
      }
      
      byte[] randomBytes;
      int nrOfBytes = arrayToFill.length;
      // An empty array needs no token call; the session opened above then stays open for the next
      // call.
      if (nrOfBytes > 0) {
        
        try {
          randomBytes = session.generateRandom(nrOfBytes);
        } catch (TokenException ex) {
          // Only CKR_USER_NOT_LOGGED_IN triggers one login and one retry. Any other error, or a
          // failed retry, surfaces the first exception's text.
          if (ex instanceof PKCS11Exception) {
            if (((PKCS11Exception) ex).getErrorCode() == PKCS11Constants.CKR_USER_NOT_LOGGED_IN) {
              // the session is not authorized; try to login
              try {
                tokenManager.makeAuthorizedSession(session, null);
                randomBytes = session.generateRandom(nrOfBytes);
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
          // The session is disposed on success and failure alike, so none is held between calls.
          closeSession();
        }
        
        // The token returns a new array; copying fills the caller's array as the SPI contract
        // requires.
        System.arraycopy(randomBytes, 0, arrayToFill, 0, nrOfBytes);
      }
    }
  }
  
  /**
   * Adds the specified seed bytes to the seed of the PRNG.
   * @param seedBytes Seed bytes.
   */
  protected void engineSetSeed(byte[] seedBytes) {
    if (seedBytes == null) {
      throw new NullPointerException("Argument \"seedBytes\" must not be null.");
    }
    
    if (useDelegate) {
      delegateRandom.setSeed(seedBytes);
    } else {
      if (!sessionOpened) {
        initSession();
      }
      
      try {
        // The token mixes these bytes into its own RNG; error handling matches engineNextBytes.
        session.seedRandom(seedBytes);
      } catch (TokenException ex) {
        if (ex instanceof PKCS11Exception) {
          if (((PKCS11Exception) ex).getErrorCode() == PKCS11Constants.CKR_USER_NOT_LOGGED_IN) {
            // the session is not authorized; try to login
            try {
              tokenManager.makeAuthorizedSession(session, null);
              session.seedRandom(seedBytes);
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
  }
  
  /**
   * Generates the specified number of bytes to use as seed.
   * @param numBytes the number of bytes to generate
   * @return an array of the generated seed bytes
   */
  protected byte[] engineGenerateSeed(int numBytes) {    
    // Zero is allowed and is passed on to the token or delegate.
    if (numBytes < 0) {
      throw new IllegalArgumentException("Argument \"numBytes\" must be greater than or equal to zero.");
    }
    
    byte[] seedBytes;
    if (useDelegate) {
      seedBytes = delegateRandom.generateSeed(numBytes);
    } else {
      if (!sessionOpened) {
        initSession();
      }
      
      try {
        seedBytes = session.generateRandom(numBytes);
      } catch (TokenException ex) {
        if (ex instanceof PKCS11Exception) {
          if (((PKCS11Exception) ex).getErrorCode() == PKCS11Constants.CKR_USER_NOT_LOGGED_IN) {
            // the session is not authorized; try to login
            try {
              tokenManager.makeAuthorizedSession(session, null);
              seedBytes = session.generateRandom(numBytes);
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
    return seedBytes;
  }
  
  /**
   * Reuses an existing session; a new one is fetched only after closeSession has cleared the
   * field.
   */
  protected void openSession() {
    try {
      if (session == null) {
        session = tokenManager.getSession(false);
      }
    } catch (TokenException ex) {
      throw new IAIKPkcs11Exception(ex.toString());
    }
    
  }
  
  /**
   * Checks for an RNG before any session is taken, so a token without one fails with
   * IAIKPkcs11Exception.
   */
  protected void initSession() {
    try {
        if (!tokenManager.getToken().getTokenInfo().isRNG()) {
          throw new IAIKPkcs11Exception("The PKCS#11 token does not have a random number generator.");
      }
    } catch (TokenException ex) {
      throw new IAIKPkcs11Exception(ex.toString());
    }
    openSession();
    sessionOpened = true;
  }
  
  /**
   * The flag and the field are cleared so the next operation runs initSession and gets a new
   * session.
   */
  protected void closeSession() {
    sessionOpened = false;
    tokenManager.disposeSession(session);
    session = null;
  }

  /**
   * Returns a session still held, such as after an empty engineNextBytes request.
   */
  protected void finalize() throws Throwable {
    if (session != null) {
      tokenManager.disposeSession(session);
    }
            
    super.finalize();
  }
  
}
