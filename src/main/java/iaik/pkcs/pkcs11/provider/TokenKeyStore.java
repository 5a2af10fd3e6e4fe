package iaik.pkcs.pkcs11.provider;

import iaik.pkcs.pkcs11.TokenException;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

/**
 * This class provides access to a KeyStore of type
 * <code>iaik.pkcs.pkcs11.provider.TokenKeyStoreSpi</code>.
 * 
 */
public class TokenKeyStore extends KeyStore {

  /**
   * The PKCS#11 keystore type.
   */
  public static final String KEYSTORE_TYPE = "PKCS11KeyStore";

  /**
   * the currently used keystore spi
   */
  protected TokenKeyStoreSpi spi;

  /**
   * Creates a PKCS#11 keystore object .
   * 
   * @param spi The PKCS#11 keystore SPI implementation.
   * @param provider The PKCS#11 provider to which this keystore belongs.
   * @param type The type of the keystore.
   */
  public TokenKeyStore(TokenKeyStoreSpi spi, IAIKPkcs11 provider, String type) {
    super(spi, provider, type);
    // Loading with null stream and password marks the KeyStore as loaded. Without this, KeyStore
    // methods throw KeyStoreException for an uninitialized store.
    this.initialize();
    // spi is set only after initialize(), so initialize() and any override of it must not use
    // this.spi.
    this.spi = spi;
  }

  /**
   * This method initializes the newly created KeyStore object.
   */
  protected void initialize() {
    try {
      this.load(null, null);
  } catch (IOException ex) {
    // Only the message of the checked exception is carried into the unchecked IAIKPkcs11Exception.
    throw new IAIKPkcs11Exception("Unexpected error: " + ex.getMessage());
    } catch (GeneralSecurityException ex) {
      throw new IAIKPkcs11Exception("Unexpected error: " + ex.getMessage());
    }
  }

  /**
   * Returns the object managing the token (currently connected).
   * @return the object managing the token (currently connected).
   */
  public TokenManager getTokenManager() {
    return spi.getTokenManager();
  }

  /**
   * Returns whether protected keys are read on demand.
   * @return true if protected keys are read on demand.
   */
  public boolean getReadProtectedKeyOnDemand() {
    return spi.isReadProtectedKeyOnDemand();
  }

  /**
   * Enables or disables reading protected keys on demand.
   * @param readProtectedKeyOnDemand true for reading protected keys on demand.
   * @see TokenKeyStoreSpi#isReadProtectedKeyOnDemand()
   */
  public void setReadProtectedKeyOnDemand(boolean readProtectedKeyOnDemand) {
    spi.setReadProtectedKeyOnDemand(readProtectedKeyOnDemand);
  }

  /**
   * Updates the keystore, i.e. flushes all entries to the token.
   */
  public void updateKeystore()
  {
    try {
      // Prepare, flush, then commit. If prepareUpdate or flushEntries throws, commitUpdate is
      // skipped, and the TokenException surfaces as IAIKPkcs11Exception.
      spi.prepareUpdate();
      spi.flushEntries();
      spi.commitUpdate();
    } catch (TokenException ex) {
      throw new IAIKPkcs11Exception(ex.toString());
    }
  }

  /**
   * Logs out from the token.
   *
   * @see TokenKeyStoreSpi#logout()
   */
  public void logout() {
    spi.logout();
  }

}
