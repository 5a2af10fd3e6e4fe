// Stand-in for the outside PKCS#11 wrapper library: helper functions (the module itself is called
// through JNA by Cryptoki).
package iaik.pkcs.pkcs11.wrapper;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Small helper functions around PKCS#11 values.
 */
public class Functions {

  /** CKR value -> CKR_ name, built from PKCS11Constants on first use. */
  private static Map<Long, String> errorNames;

  /**
   * Converts bytes to a string of lowercase hex digits, two per byte, without separators.
   *
   * @param value the bytes; null gives an empty string
   * @return the hex string
   */
  public static String toHexString(byte[] value) {
    StringBuilder buffer = new StringBuilder();
    if (value != null) {
      for (byte b : value) {
        buffer.append(Character.forDigit((b >> 4) & 0xF, 16));
        buffer.append(Character.forDigit(b & 0xF, 16));
      }
    }
    return buffer.toString();
  }

  /**
   * Gives the name of a PKCS#11 return value, e.g. "CKR_MECHANISM_INVALID"; a value without a
   * name comes back as hex ("0x80000001").
   *
   * @param errorCode the CKR value
   * @return its name
   */
  public static synchronized String errorCodeToString(long errorCode) {
    if (errorNames == null) {
      errorNames = new HashMap<Long, String>();
      for (Field field : PKCS11Constants.class.getFields()) {
        if (field.getName().startsWith("CKR_")) {
          try {
            errorNames.putIfAbsent((Long) field.get(null), field.getName());
          } catch (IllegalAccessException ex) {
            // public interface constants are always readable
          }
        }
      }
    }
    String name = errorNames.get(Long.valueOf(errorCode));
    return (name != null) ? name : "0x" + Long.toHexString(errorCode);
  }

}
