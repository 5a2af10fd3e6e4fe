// Stand-in for the outside PKCS#11 wrapper library: a template of any attributes (handed to the
// native module through JNA by Session).
package iaik.pkcs.pkcs11.objects;

/**
 * A template that holds whatever attributes are added to it.
 */
public class GenericTemplate extends Object {

  /**
   * Creates a template with only the class attribute, not present.
   */
  public GenericTemplate() {
  }

  /**
   * Adds an attribute, replacing one of the same type.
   *
   * @param attribute the attribute
   */
  public void addAttribute(Attribute attribute) {
    putAttribute(attribute);
  }

  /**
   * Adds every present attribute of another object, replacing those of the same type.
   *
   * @param object the other object
   */
  public void addAllPresentAttributes(Object object) {
    for (Attribute attribute : object.getAttributeTable().values()) {
      if (attribute.isPresent()) {
        putAttribute(attribute);
      }
    }
  }
}
