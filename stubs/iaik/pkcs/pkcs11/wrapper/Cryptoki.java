// Stand-in for the outside PKCS#11 wrapper library: the function table of one loaded PKCS#11 module
// (calls the native module through JNA).
package iaik.pkcs.pkcs11.wrapper;

import com.sun.jna.Function;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;
import java.io.IOException;
import java.lang.ref.Reference;
import java.util.HashMap;
import java.util.Map;

/**
 * The CK_FUNCTION_LIST of a native PKCS#11 module. Every call goes through the table the module's
 * C_GetFunctionList returns (some modules export no other symbol). Arguments are handed to JNA
 * as they are, except that a {@link Long} (CK_ULONG, handles, flags) is passed as an unsigned
 * {@link NativeLong} and an empty byte array as a one-byte buffer.
 */
public final class Cryptoki {

  /** The functions of CK_FUNCTION_LIST in the order of the PKCS#11 v2 header. */
  private static final String[] FUNCTIONS = { "C_Initialize", "C_Finalize", "C_GetInfo",
      "C_GetFunctionList", "C_GetSlotList", "C_GetSlotInfo", "C_GetTokenInfo",
      "C_GetMechanismList", "C_GetMechanismInfo", "C_InitToken", "C_InitPIN", "C_SetPIN",
      "C_OpenSession", "C_CloseSession", "C_CloseAllSessions", "C_GetSessionInfo",
      "C_GetOperationState", "C_SetOperationState", "C_Login", "C_Logout", "C_CreateObject",
      "C_CopyObject", "C_DestroyObject", "C_GetObjectSize", "C_GetAttributeValue",
      "C_SetAttributeValue", "C_FindObjectsInit", "C_FindObjects", "C_FindObjectsFinal",
      "C_EncryptInit", "C_Encrypt", "C_EncryptUpdate", "C_EncryptFinal", "C_DecryptInit",
      "C_Decrypt", "C_DecryptUpdate", "C_DecryptFinal", "C_DigestInit", "C_Digest",
      "C_DigestUpdate", "C_DigestKey", "C_DigestFinal", "C_SignInit", "C_Sign", "C_SignUpdate",
      "C_SignFinal", "C_SignRecoverInit", "C_SignRecover", "C_VerifyInit", "C_Verify",
      "C_VerifyUpdate", "C_VerifyFinal", "C_VerifyRecoverInit", "C_VerifyRecover",
      "C_DigestEncryptUpdate", "C_DecryptDigestUpdate", "C_SignEncryptUpdate",
      "C_DecryptVerifyUpdate", "C_GenerateKey", "C_GenerateKeyPair", "C_WrapKey", "C_UnwrapKey",
      "C_DeriveKey", "C_SeedRandom", "C_GenerateRandom", "C_GetFunctionStatus",
      "C_CancelFunction", "C_WaitForSlotEvent" };

  private static final Map<String, Integer> INDEX = new HashMap<String, Integer>();

  static {
    for (int i = 0; i < FUNCTIONS.length; i++) {
      INDEX.put(FUNCTIONS[i], Integer.valueOf(i));
    }
  }

  /** Keeps the module loaded as long as this table is used. */
  private final NativeLibrary library;

  /** The CK_FUNCTION_LIST: a CK_VERSION, then the function pointers. */
  private final Pointer functionList;

  private final Function[] functions = new Function[FUNCTIONS.length];

  private Cryptoki(NativeLibrary library, Pointer functionList) {
    this.library = library;
    this.functionList = functionList;
  }

  /**
   * Loads a PKCS#11 module and fetches its function table with C_GetFunctionList.
   *
   * @param path the file path of the module
   * @return the function table
   * @throws IOException if the module cannot be loaded or has no usable C_GetFunctionList
   */
  public static Cryptoki load(String path) throws IOException {
    try {
      NativeLibrary library = NativeLibrary.getInstance(path);
      PointerByReference list = new PointerByReference();
      Object rv = library.getFunction("C_GetFunctionList").invoke(NativeLong.class,
          new Object[] { list });
      long code = ((NativeLong) rv).longValue();
      if (code != PKCS11Constants.CKR_OK || list.getValue() == null) {
        throw new IOException("C_GetFunctionList of " + path + " failed: "
            + Functions.errorCodeToString(code));
      }
      return new Cryptoki(library, list.getValue());
    } catch (UnsatisfiedLinkError ex) {
      throw new IOException("Cannot load PKCS#11 module " + path + ": " + ex.getMessage(), ex);
    }
  }

  /**
   * Calls a function of the table.
   *
   * @param function the name of the function, e.g. "C_GetSlotList"
   * @param args its arguments (see the class description)
   * @throws PKCS11Exception if it returns something other than CKR_OK
   */
  public void call(String function, Object... args) throws PKCS11Exception {
    Object[] nativeArgs = new Object[args.length];
    for (int i = 0; i < args.length; i++) {
      Object arg = args[i];
      if (arg instanceof Long) {
        arg = new NativeLong(((Long) arg).longValue(), true);
      } else if ((arg instanceof byte[]) && (((byte[]) arg).length == 0)) {
        arg = new byte[1];
      }
      nativeArgs[i] = arg;
    }
    long rv = ((NativeLong) getFunction(function).invoke(NativeLong.class, nativeArgs))
        .longValue();
    // native memory handed over in the arguments must outlive the call
    Reference.reachabilityFence(args);
    Reference.reachabilityFence(nativeArgs);
    if (rv != PKCS11Constants.CKR_OK) {
      throw new PKCS11Exception(rv);
    }
  }

  private synchronized Function getFunction(String name) {
    Integer index = INDEX.get(name);
    if (index == null) {
      throw new IllegalArgumentException("Unknown PKCS#11 function " + name);
    }
    int i = index.intValue();
    if (functions[i] == null) {
      // CK_VERSION (2 bytes), then the pointers at pointer alignment
      Pointer address = functionList.getPointer((long) (i + 1) * Native.POINTER_SIZE);
      if (address == null) {
        throw new UnsupportedOperationException(name + " is missing in the function list of "
            + library.getName());
      }
      functions[i] = Function.getFunction(address);
    }
    return functions[i];
  }

  /**
   * Copies bytes to native memory.
   *
   * @param data the bytes
   * @return the native copy, or null if data is null or empty
   */
  public static Memory bytes(byte[] data) {
    if ((data == null) || (data.length == 0)) {
      return null;
    }
    Memory memory = new Memory(data.length);
    memory.write(0, data, 0, data.length);
    return memory;
  }

  /**
   * Lays out a C structure with the alignment of the platform. A {@link Number} field is a
   * CK_ULONG, a {@link Boolean} a CK_BBOOL, a byte array an inline CK_BYTE array, anything else
   * (a {@link Pointer} or null) a pointer. The returned memory keeps the memory the pointers
   * point to alive.
   *
   * @param fields the field values in declaration order
   * @return the structure, or null if there are no fields
   */
  public static Memory struct(Object... fields) {
    long[] offsets = new long[fields.length];
    long offset = 0;
    int maxAlign = 1;
    for (int i = 0; i < fields.length; i++) {
      Object field = fields[i];
      int align;
      long size;
      if (field instanceof Number) {
        align = NativeLong.SIZE;
        size = NativeLong.SIZE;
      } else if (field instanceof Boolean) {
        align = 1;
        size = 1;
      } else if (field instanceof byte[]) {
        align = 1;
        size = ((byte[]) field).length;
      } else {
        align = Native.POINTER_SIZE;
        size = Native.POINTER_SIZE;
      }
      maxAlign = Math.max(maxAlign, align);
      offset = (offset + align - 1) / align * align;
      offsets[i] = offset;
      offset += size;
    }
    offset = (offset + maxAlign - 1) / maxAlign * maxAlign;
    if (offset == 0) {
      return null;
    }
    Struct memory = new Struct(offset, fields);
    memory.clear();
    for (int i = 0; i < fields.length; i++) {
      Object field = fields[i];
      if (field instanceof Number) {
        memory.setNativeLong(offsets[i], new NativeLong(((Number) field).longValue(), true));
      } else if (field instanceof Boolean) {
        memory.setByte(offsets[i], (byte) (((Boolean) field).booleanValue() ? 1 : 0));
      } else if (field instanceof byte[]) {
        byte[] array = (byte[]) field;
        memory.write(offsets[i], array, 0, array.length);
      } else {
        memory.setPointer(offsets[i], (Pointer) field);
      }
    }
    return memory;
  }

  /** Native memory of a structure that holds on to what its pointers point to. */
  private static final class Struct extends Memory {
    @SuppressWarnings("unused")
    private final Object[] referenced;

    Struct(long size, Object[] referenced) {
      super(size);
      this.referenced = referenced.clone();
    }
  }

}
