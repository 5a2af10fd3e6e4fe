// Stand-in for the outside PKCS#11 wrapper library: a loaded PKCS#11 module (calls the native
// module through JNA).
package iaik.pkcs.pkcs11;

import com.sun.jna.Memory;
import com.sun.jna.NativeLong;
import com.sun.jna.ptr.NativeLongByReference;
import iaik.pkcs.pkcs11.wrapper.Cryptoki;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * A native PKCS#11 module, loaded from its file.
 */
public class Module {

  /** The file path of the module. */
  protected String path;

  /** The module's function table. */
  protected Cryptoki cryptoki;

  /** The CK_C_INITIALIZE_ARGS of the last initialize, kept while the module is in use. */
  private Memory initializeArgs;

  private Module(String path, Cryptoki cryptoki) {
    this.path = path;
    this.cryptoki = cryptoki;
  }

  /**
   * Loads a PKCS#11 module.
   *
   * @param pkcs11ModulePath the file path of the module
   * @param wrapperPath the directory JNA loads its own native library from, or null for JNA's
   *          default; sets the system property jna.boot.library.path
   * @return the module, not yet initialized
   * @throws IOException if the module cannot be loaded
   */
  public static Module getInstance(String pkcs11ModulePath, String wrapperPath)
      throws IOException {
    if (pkcs11ModulePath == null) {
      throw new IOException("No PKCS#11 module path given");
    }
    if (wrapperPath != null) {
      System.setProperty("jna.boot.library.path", wrapperPath);
    }
    return new Module(pkcs11ModulePath, Cryptoki.load(pkcs11ModulePath));
  }

  /**
   * Switches JNA's debug output about loading native libraries on or off (jna.debug_load).
   *
   * @param enable true to switch it on
   */
  public static void setNativeDebug(boolean enable) {
    System.setProperty("jna.debug_load", String.valueOf(enable));
  }

  /**
   * @return the function table of the module
   */
  public Cryptoki getCryptoki() {
    return cryptoki;
  }

  /**
   * Calls C_Initialize: with NULL if reserved is null and osLockingOk false, else with
   * CK_C_INITIALIZE_ARGS whose pReserved is reserved as a NUL-terminated string and whose flags
   * hold CKF_OS_LOCKING_OK if asked.
   *
   * @param reserved the initialization string for pReserved, or null
   * @param osLockingOk true to let the module use the OS locking primitives
   * @throws TokenException if C_Initialize fails, CKR_CRYPTOKI_ALREADY_INITIALIZED included
   */
  public void initialize(String reserved, boolean osLockingOk) throws TokenException {
    if ((reserved == null) && !osLockingOk) {
      cryptoki.call("C_Initialize", (Object) null);
      return;
    }
    Memory reservedString = null;
    if (reserved != null) {
      byte[] bytes = reserved.getBytes(StandardCharsets.UTF_8);
      reservedString = new Memory(bytes.length + 1);
      reservedString.clear();
      reservedString.write(0, bytes, 0, bytes.length);
    }
    long flags = osLockingOk ? PKCS11Constants.CKF_OS_LOCKING_OK : 0L;
    initializeArgs = Cryptoki.struct(null, null, null, null, Long.valueOf(flags), reservedString);
    cryptoki.call("C_Initialize", initializeArgs);
  }

  /**
   * Lists the slots (C_GetSlotList).
   *
   * @param tokenPresent true for only the slots with a token
   * @return the slots
   * @throws TokenException if C_GetSlotList fails
   */
  public Slot[] getSlotList(boolean tokenPresent) throws TokenException {
    Byte present = Byte.valueOf((byte) (tokenPresent ? 1 : 0));
    NativeLongByReference count = new NativeLongByReference(new NativeLong(0));
    cryptoki.call("C_GetSlotList", present, null, count);
    int n = (int) count.getValue().longValue();
    long[] ids = new long[0];
    if (n > 0) {
      Memory list = new Memory((long) n * NativeLong.SIZE);
      cryptoki.call("C_GetSlotList", present, list, count);
      n = (int) count.getValue().longValue();
      ids = new long[n];
      for (int i = 0; i < n; i++) {
        ids[i] = list.getNativeLong((long) i * NativeLong.SIZE).longValue();
      }
    }
    Slot[] slots = new Slot[ids.length];
    for (int i = 0; i < ids.length; i++) {
      slots[i] = new Slot(this, ids[i]);
    }
    return slots;
  }

}
