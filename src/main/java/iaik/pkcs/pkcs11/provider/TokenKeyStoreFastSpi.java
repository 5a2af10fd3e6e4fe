package iaik.pkcs.pkcs11.provider;

import java.io.InputStream;

/**
 * This class represents a PKCS#11 key store.
 */
public class TokenKeyStoreFastSpi
extends TokenKeyStoreSpi {

  /**
   * Creates a new PKCS#11 key store SPI implementation.
   */
  public TokenKeyStoreFastSpi()
  {
    super();
  }

  /**
   * Creates a new PKCS#11 key store SPI implementation.
   */
  public TokenKeyStoreFastSpi(TokenManager tokenManager) {
    super(tokenManager);
  }

  /**
   * Loads the key store and then calls {@link #loadTokenObjects()}.
   *
   * @param stream The InputStream passed to the superclass.
   * @param password The password passed to the superclass.
   */
  public synchronized void engineLoad(InputStream stream, char[] password) {
    // The superclass load runs first, so loadTokenObjects sees a loaded store. Both run inside one
    // synchronized call on this instance.
    super.engineLoad(stream, password);
    loadTokenObjects();
  }

  /**
   * Hook for the completion of loading; empty in this class.
   */
  protected synchronized void onLoadComplete() {
  }


}
