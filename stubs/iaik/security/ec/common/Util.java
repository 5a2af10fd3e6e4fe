// Stand-in for the outside EC library: a minimal replacement written for this project that hands the curve work to
// the JDK and BouncyCastle (org.bouncycastle.asn1.x9, org.bouncycastle.jcajce).
package iaik.security.ec.common;

import java.math.BigInteger;

/**
 * Conversion helpers.
 */
public class Util {

  private Util() {
  }

  /**
   * Convert a non-negative integer to an unsigned big-endian octet string.
   *
   * @param value the integer, not negative.
   * @param length the length of the result in bytes (padded with leading zeros), or -1 for the minimal length
   *          (at least one byte).
   * @return the octet string.
   * @throws IllegalArgumentException if the value is negative or does not fit into <code>length</code> bytes.
   */
  public static byte[] intToOctetString(BigInteger value, int length) {
    if (value.signum() < 0) {
      throw new IllegalArgumentException("The value must not be negative.");
    }
    byte[] bytes = value.toByteArray();
    int start = (bytes.length > 1 && bytes[0] == 0) ? 1 : 0;
    int size = bytes.length - start;
    if (length < 0) {
      length = size;
    } else if (size > length) {
      throw new IllegalArgumentException("The value does not fit into " + length + " bytes.");
    }
    byte[] result = new byte[length];
    System.arraycopy(bytes, start, result, length - size, size);
    return result;
  }
}
