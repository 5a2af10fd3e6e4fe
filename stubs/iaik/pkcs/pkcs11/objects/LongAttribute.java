// Stand-in for the outside PKCS#11 wrapper library: an attribute with a CK_ULONG value
// (read from and written to the native module through JNA).
package iaik.pkcs.pkcs11.objects;

import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;

/**
 * An attribute with a CK_ULONG value.
 */
public class LongAttribute extends Attribute {

  /** The value, or null. */
  protected Long value;

  /**
   * Creates the attribute without value.
   *
   * @param type the CKA_ type
   */
  public LongAttribute(Long type) {
    super(type);
  }

  /**
   * @return the value, or null
   */
  public Long getLongValue() {
    return value;
  }

  /**
   * Sets the value; null makes the attribute not present.
   *
   * @param value the value
   */
  public void setLongValue(Long value) {
    this.value = value;
    this.present = (value != null);
  }

  void setNativeValue(Pointer nativeValue, int length) {
    long nativeLong = 0L;
    if (length >= NativeLong.SIZE) {
      nativeLong = nativeValue.getNativeLong(0).longValue();
    } else if (length >= 4) {
      nativeLong = nativeValue.getInt(0) & 0xFFFFFFFFL;
    }
    setLongValue(Long.valueOf(nativeLong));
  }

}
