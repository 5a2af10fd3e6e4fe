// Stand-in for the outside PKCS#11 wrapper library: helpers for the fields of the CK_* parameter
// structures (handed to the native module through JNA).
package iaik.pkcs.pkcs11.parameters;

/**
 * Field helpers of the parameter structures.
 */
final class Fields {

  private Fields() {
  }

  /** The length of a byte string as CK_ULONG field; 0 for null. */
  static Long length(byte[] data) {
    return Long.valueOf((data == null) ? 0 : data.length);
  }

  /** A fixed-size inline CK_BYTE array: data cut or zero-padded to size bytes. */
  static byte[] inline(byte[] data, int size) {
    return (data == null) ? new byte[size] : java.util.Arrays.copyOf(data, size);
  }

}
