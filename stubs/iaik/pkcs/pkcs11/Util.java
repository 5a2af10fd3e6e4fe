// Stand-in for the outside PKCS#11 wrapper library: conversion helpers (the module is called
// through JNA elsewhere in this stand-in).
package iaik.pkcs.pkcs11;

import java.math.BigInteger;

/**
 * Conversion helpers.
 */
public class Util {

  /**
   * Converts a non-negative number to its minimal unsigned big-endian bytes (no sign byte), the
   * encoding of PKCS#11 big integer attributes.
   *
   * @param number the number
   * @return its bytes; zero gives one zero byte
   */
  public static byte[] unsignedBigIntergerToByteArray(BigInteger number) {
    byte[] bytes = number.toByteArray();
    if ((bytes.length > 1) && (bytes[0] == 0)) {
      byte[] unsigned = new byte[bytes.length - 1];
      System.arraycopy(bytes, 1, unsigned, 0, unsigned.length);
      return unsigned;
    }
    return bytes;
  }

}
