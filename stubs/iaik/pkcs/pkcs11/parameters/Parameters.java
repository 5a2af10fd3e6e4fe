// Stand-in for the outside PKCS#11 wrapper library: mechanism parameters
// (handed to the native module through JNA as CK_MECHANISM.pParameter).
package iaik.pkcs.pkcs11.parameters;

import com.sun.jna.Memory;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;

/**
 * The parameters of a mechanism.
 */
public interface Parameters {

  /**
   * Builds the native form of the parameters: the CK_* structure, or the raw bytes for parameters
   * that are a byte string. The memory keeps everything its pointers point to alive.
   *
   * @return the native parameters, or null for none
   */
  Memory toNativeStructure();

  /**
   * Takes the output fields the module wrote into the structure last built by
   * {@link #toNativeStructure()}; called after the C_DeriveKey call that used it. Nothing by
   * default.
   *
   * @param session the session of the call, to read returned objects with
   * @throws TokenException if reading returned objects fails
   */
  default void readOutput(Session session) throws TokenException {
  }

}
