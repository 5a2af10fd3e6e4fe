// Stand-in for the outside PKCS#11 wrapper library: the token in a slot (calls the native module
// through JNA).
package iaik.pkcs.pkcs11;

import com.sun.jna.Memory;
import com.sun.jna.NativeLong;
import com.sun.jna.ptr.NativeLongByReference;
import iaik.pkcs.pkcs11.wrapper.Cryptoki;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * The token in a slot.
 */
public class Token {

  /** The slot. */
  protected Slot slot;

  Token(Slot slot) {
    this.slot = slot;
  }

  /**
   * @return the slot of the token
   */
  public Slot getSlot() {
    return slot;
  }

  private Cryptoki cryptoki() {
    return slot.getModule().getCryptoki();
  }

  private Long slotID() {
    return Long.valueOf(slot.getSlotID());
  }

  /**
   * Reads the token info (C_GetTokenInfo).
   *
   * @return the flags of the token
   * @throws TokenException if C_GetTokenInfo fails
   */
  public TokenInfo getTokenInfo() throws TokenException {
    // CK_TOKEN_INFO: label[32], manufacturerID[32], model[16], serialNumber[16], flags, ...
    Memory info = new Memory(512);
    info.clear();
    cryptoki().call("C_GetTokenInfo", slotID(), info);
    return new TokenInfo(info.getNativeLong(96).longValue());
  }

  /**
   * Lists the mechanisms of the token (C_GetMechanismList).
   *
   * @return the mechanisms
   * @throws TokenException if C_GetMechanismList fails
   */
  public Mechanism[] getMechanismList() throws TokenException {
    NativeLongByReference count = new NativeLongByReference(new NativeLong(0));
    cryptoki().call("C_GetMechanismList", slotID(), null, count);
    int n = (int) count.getValue().longValue();
    if (n == 0) {
      return new Mechanism[0];
    }
    Memory list = new Memory((long) n * NativeLong.SIZE);
    cryptoki().call("C_GetMechanismList", slotID(), list, count);
    Mechanism[] mechanisms = new Mechanism[(int) count.getValue().longValue()];
    for (int i = 0; i < mechanisms.length; i++) {
      mechanisms[i] = Mechanism.get(list.getNativeLong((long) i * NativeLong.SIZE).longValue());
    }
    return mechanisms;
  }

  /**
   * Reads the flags of a mechanism (C_GetMechanismInfo).
   *
   * @param mechanism the mechanism
   * @return its info
   * @throws TokenException if C_GetMechanismInfo fails, e.g. CKR_MECHANISM_INVALID
   */
  public MechanismInfo getMechanismInfo(Mechanism mechanism) throws TokenException {
    Memory info = new Memory(3L * NativeLong.SIZE);
    info.clear();
    cryptoki().call("C_GetMechanismInfo", slotID(), Long.valueOf(mechanism.getMechanismCode()),
        info);
    // CK_MECHANISM_INFO: ulMinKeySize, ulMaxKeySize, flags
    return new MechanismInfo(info.getNativeLong(2L * NativeLong.SIZE).longValue());
  }

  /**
   * Opens a serial session (C_OpenSession with CKF_SERIAL_SESSION).
   *
   * @param rwSession true for a read/write session, false for read-only
   * @return the session
   * @throws TokenException if C_OpenSession fails
   */
  public Session openSession(boolean rwSession) throws TokenException {
    long flags = PKCS11Constants.CKF_SERIAL_SESSION
        | (rwSession ? PKCS11Constants.CKF_RW_SESSION : 0L);
    NativeLongByReference handle = new NativeLongByReference(new NativeLong(0));
    cryptoki().call("C_OpenSession", slotID(), Long.valueOf(flags), null, null, handle);
    return new Session(this, handle.getValue().longValue());
  }

  /**
   * @param other another object
   * @return true if other is the token of the same slot of a module with the same path
   */
  public boolean equals(Object other) {
    if (!(other instanceof Token)) {
      return false;
    }
    Slot otherSlot = ((Token) other).slot;
    return (otherSlot.getSlotID() == slot.getSlotID())
        && otherSlot.getModule().path.equals(slot.getModule().path);
  }

  /**
   * @return a hash code of module path and slot id
   */
  public int hashCode() {
    return slot.getModule().path.hashCode() ^ Long.hashCode(slot.getSlotID());
  }
}
