// Stand-in for the outside PKCS#11 wrapper library: a slot of a module (the module is called
// through JNA).
package iaik.pkcs.pkcs11;

/**
 * A slot of a PKCS#11 module.
 */
public class Slot {

  /** The module. */
  protected Module module;

  /** The CK_SLOT_ID. */
  protected long slotID;

  Slot(Module module, long slotID) {
    this.module = module;
    this.slotID = slotID;
  }

  /**
   * @return the CK_SLOT_ID
   */
  public long getSlotID() {
    return slotID;
  }

  /**
   * @return the module of the slot
   */
  public Module getModule() {
    return module;
  }

  /**
   * @return the token in this slot
   */
  public Token getToken() {
    return new Token(this);
  }

}
