// Stand-in for the outside PKCS#11 wrapper library: CK_SESSION_INFO (read from the native module
// through JNA by Session).
package iaik.pkcs.pkcs11;

/**
 * The state and flags of a session.
 */
public class SessionInfo {

  /** The state. */
  protected State state;

  /** True for a read/write session (CKF_RW_SESSION). */
  protected boolean rwSession;

  SessionInfo(State state, boolean rwSession) {
    this.state = state;
    this.rwSession = rwSession;
  }

  /**
   * @return the state of the session
   */
  public State getState() {
    return state;
  }

  /**
   * @return true for a read/write session
   */
  public boolean isRwSession() {
    return rwSession;
  }

}
