// Stand-in for the outside PKCS#11 wrapper library: an attribute with a CK_BBOOL value
// (read from and written to the native module through JNA).
package iaik.pkcs.pkcs11.objects;

import com.sun.jna.Pointer;

/**
 * An attribute with a CK_BBOOL value.
 */
public class BooleanAttribute extends Attribute {

  /** The value, or null. */
  protected Boolean value;

  /**
   * Creates the attribute without value.
   *
   * @param type the CKA_ type
   */
  public BooleanAttribute(Long type) {
    super(type);
  }

  /**
   * @return the value, or null
   */
  public Boolean getBooleanValue() {
    return value;
  }

  /**
   * Sets the value; null makes the attribute not present.
   *
   * @param value the value
   */
  public void setBooleanValue(Boolean value) {
    this.value = value;
    this.present = (value != null);
  }

  void setNativeValue(Pointer nativeValue, int length) {
    setBooleanValue(Boolean.valueOf((length > 0) && (nativeValue.getByte(0) != 0)));
  }

}
