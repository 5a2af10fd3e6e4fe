// Stand-in for the outside PKCS#11 wrapper library: an attribute with a UTF-8 string value
// (read from and written to the native module through JNA).
package iaik.pkcs.pkcs11.objects;

import com.sun.jna.Pointer;

/**
 * An attribute with a UTF-8 string value.
 */
public class CharArrayAttribute extends Attribute {

  /** The value, or null. */
  protected char[] value;

  /**
   * Creates the attribute without value.
   *
   * @param type the CKA_ type
   */
  public CharArrayAttribute(Long type) {
    super(type);
  }

  /**
   * @return the value, or null
   */
  public char[] getCharArrayValue() {
    return value;
  }

  /**
   * Sets the value; null makes the attribute not present.
   *
   * @param value the value
   */
  public void setCharArrayValue(char[] value) {
    this.value = value;
    this.present = (value != null);
  }

  void setNativeValue(Pointer nativeValue, int length) {
    byte[] bytes = (length > 0) ? nativeValue.getByteArray(0, length) : new byte[0];
    setCharArrayValue(new String(bytes, java.nio.charset.StandardCharsets.UTF_8).toCharArray());
  }

}
