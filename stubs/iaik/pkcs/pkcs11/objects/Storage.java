// Stand-in for the outside PKCS#11 wrapper library: a storage object
// (read from the native module through JNA by Object.getInstance).
package iaik.pkcs.pkcs11.objects;

/**
 * A storage object: the attributes every token or session object has.
 */
public class Storage extends Object {

  /** The CKA_TOKEN attribute: true if it is a token object, false for a session object. */
  protected BooleanAttribute token;

  /** The CKA_PRIVATE attribute: true if it is a private object. */
  protected BooleanAttribute privateObject;

  /** The CKA_LABEL attribute: the label. */
  protected CharArrayAttribute label;

  /**
   * Creates the object with no attribute present.
   */
  public Storage() {
    token = new BooleanAttribute(Attribute.TOKEN);
    putAttribute(token);
    privateObject = new BooleanAttribute(Attribute.PRIVATE);
    putAttribute(privateObject);
    label = new CharArrayAttribute(Attribute.LABEL);
    putAttribute(label);
  }

  /**
   * @return the CKA_TOKEN attribute: true if it is a token object, false for a session object
   */
  public BooleanAttribute getToken() {
    return token;
  }

  /**
   * @return the CKA_PRIVATE attribute: true if it is a private object
   */
  public BooleanAttribute getPrivate() {
    return privateObject;
  }

  /**
   * @return the CKA_LABEL attribute: the label
   */
  public CharArrayAttribute getLabel() {
    return label;
  }
}
