// Stand-in for the outside PKCS#11 wrapper library: session states (the module is called through
// JNA elsewhere in this stand-in).
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * The state of a session (CKS_ value); compare states with equals.
 */
public class State {

  /** Read-only session, user logged in. */
  public static final State RO_USER_FUNCTIONS = new State(PKCS11Constants.CKS_RO_USER_FUNCTIONS);

  /** Read/write session, user logged in. */
  public static final State RW_USER_FUNCTIONS = new State(PKCS11Constants.CKS_RW_USER_FUNCTIONS);

  /** Read/write session, security officer logged in. */
  public static final State RW_SO_FUNCTIONS = new State(PKCS11Constants.CKS_RW_SO_FUNCTIONS);

  /** The CKS_ value. */
  protected long code;

  State(long code) {
    this.code = code;
  }

  /**
   * @param other another object
   * @return true if other is a state with the same CKS_ value
   */
  public boolean equals(Object other) {
    return (other instanceof State) && (((State) other).code == code);
  }

  /**
   * @return a hash code of the CKS_ value
   */
  public int hashCode() {
    return (int) code;
  }

}
