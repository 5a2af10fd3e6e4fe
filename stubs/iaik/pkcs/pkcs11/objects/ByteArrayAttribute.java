// Stand-in for the outside PKCS#11 wrapper library: an attribute with a byte array value
// (read from and written to the native module through JNA).
package iaik.pkcs.pkcs11.objects;

import com.sun.jna.Pointer;

/**
 * An attribute with a byte array value.
 */
public class ByteArrayAttribute extends Attribute {

  /** The value, or null. */
  protected byte[] value;

  /**
   * Creates the attribute without value.
   *
   * @param type the CKA_ type
   */
  public ByteArrayAttribute(Long type) {
    super(type);
  }

  /**
   * @return the value, or null
   */
  public byte[] getByteArrayValue() {
    return value;
  }

  /**
   * Sets the value; null makes the attribute not present.
   *
   * @param value the value
   */
  public void setByteArrayValue(byte[] value) {
    this.value = value;
    this.present = (value != null);
  }

  void setNativeValue(Pointer nativeValue, int length) {
    setByteArrayValue((length > 0) ? nativeValue.getByteArray(0, length) : new byte[0]);
  }

}
