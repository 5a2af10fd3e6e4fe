// Stand-in for the outside PKCS#11 wrapper library: CK_SSL3_RANDOM_DATA
// (handed to the native module through JNA).
package iaik.pkcs.pkcs11.parameters;

import com.sun.jna.Memory;
import iaik.pkcs.pkcs11.wrapper.Cryptoki;

/**
 * The client and server random of an SSL3 handshake: CK_SSL3_RANDOM_DATA {pClientRandom,
 * ulClientRandomLen, pServerRandom, ulServerRandomLen}.
 */
public class SSL3RandomDataParameters implements Parameters {

  /** The client random. */
  protected byte[] clientRandom;

  /** The server random. */
  protected byte[] serverRandom;

  /**
   * @param clientRandom the client random
   * @param serverRandom the server random
   */
  public SSL3RandomDataParameters(byte[] clientRandom, byte[] serverRandom) {
    this.clientRandom = clientRandom;
    this.serverRandom = serverRandom;
  }

  /** The fields of CK_SSL3_RANDOM_DATA, to be laid out inline in another structure. */
  Object[] fields() {
    return new Object[] { Cryptoki.bytes(clientRandom), Fields.length(clientRandom),
        Cryptoki.bytes(serverRandom), Fields.length(serverRandom) };
  }

  /**
   * @return the native CK_SSL3_RANDOM_DATA
   */
  public Memory toNativeStructure() {
    return Cryptoki.struct(fields());
  }

}
