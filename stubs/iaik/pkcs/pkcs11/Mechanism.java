// Stand-in for the outside PKCS#11 wrapper library: CK_MECHANISM (handed to the native module
// through JNA by Session).
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.parameters.Parameters;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * A mechanism type (CKM_ value) with its optional parameters.
 */
public class Mechanism implements Cloneable {

  /** CKM value -> CKM_ name, built from PKCS11Constants on first use. */
  private static Map<Long, String> names;

  /** The CKM_ value. */
  protected long mechanismCode;

  /** The parameters, or null. */
  protected Parameters parameters;

  private Mechanism(long mechanismCode) {
    this.mechanismCode = mechanismCode;
  }

  /**
   * Creates a mechanism without parameters.
   *
   * @param mechanismCode the CKM_ value
   * @return a new mechanism
   */
  public static Mechanism get(long mechanismCode) {
    return new Mechanism(mechanismCode);
  }

  /**
   * @return the CKM_ value
   */
  public long getMechanismCode() {
    return mechanismCode;
  }

  /**
   * @return the parameters, or null
   */
  public Parameters getParameters() {
    return parameters;
  }

  /**
   * @param parameters the parameters, or null for none
   */
  public void setParameters(Parameters parameters) {
    this.parameters = parameters;
  }

  /**
   * @return a copy sharing the parameters object
   */
  public Object clone() {
    try {
      return super.clone();
    } catch (CloneNotSupportedException ex) {
      throw new InternalError(ex);
    }
  }

  /**
   * @param other another object
   * @return true if other is a mechanism with the same CKM_ value
   */
  public boolean equals(Object other) {
    return (other instanceof Mechanism) && (((Mechanism) other).mechanismCode == mechanismCode);
  }

  /**
   * @return a hash code of the CKM_ value
   */
  public int hashCode() {
    return Long.hashCode(mechanismCode);
  }

  /**
   * @return the CKM_ name, or the value in hex if it has no known name
   */
  public String toString() {
    synchronized (Mechanism.class) {
      if (names == null) {
        names = new HashMap<Long, String>();
        for (Field field : PKCS11Constants.class.getFields()) {
          if (field.getName().startsWith("CKM_")) {
            try {
              names.putIfAbsent((Long) field.get(null), field.getName());
            } catch (IllegalAccessException ex) {
              // public interface constants are always readable
            }
          }
        }
      }
    }
    String name = names.get(Long.valueOf(mechanismCode));
    return (name != null) ? name : "0x" + Long.toHexString(mechanismCode);
  }

}
