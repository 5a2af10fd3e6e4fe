// Stand-in for the outside PKCS#11 wrapper library: CK_ATTRIBUTE templates and CK_MECHANISM
// structures (handed to the native module through JNA).
package iaik.pkcs.pkcs11;

import com.sun.jna.Memory;
import com.sun.jna.NativeLong;
import iaik.pkcs.pkcs11.objects.Attribute;
import iaik.pkcs.pkcs11.objects.BooleanAttribute;
import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;
import iaik.pkcs.pkcs11.objects.CharArrayAttribute;
import iaik.pkcs.pkcs11.objects.LongAttribute;
import iaik.pkcs.pkcs11.parameters.Parameters;
import iaik.pkcs.pkcs11.wrapper.Cryptoki;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Native forms of templates and mechanisms.
 */
final class Templates {

  private Templates() {
  }

  /**
   * A CK_ATTRIBUTE array of the present attributes of an object.
   */
  static final class Template {
    /** The array, or null if it is empty. */
    final Memory array;

    /** The number of attributes. */
    final Long count;

    Template(iaik.pkcs.pkcs11.objects.Object object) {
      List<Object> fields = new ArrayList<Object>();
      if (object != null) {
        for (Attribute attribute : object.getAttributeTable().values()) {
          if (attribute.isPresent()) {
            Memory value = encode(attribute);
            fields.add(attribute.getType());
            fields.add(value);
            fields.add(Long.valueOf((value == null) ? 0 : value.size()));
          }
        }
      }
      array = Cryptoki.struct(fields.toArray());
      count = Long.valueOf(fields.size() / 3);
    }
  }

  /** The native value of a present attribute. */
  private static Memory encode(Attribute attribute) {
    if (attribute instanceof BooleanAttribute) {
      boolean value = ((BooleanAttribute) attribute).getBooleanValue().booleanValue();
      return Cryptoki.bytes(new byte[] { (byte) (value ? 1 : 0) });
    } else if (attribute instanceof LongAttribute) {
      Memory value = new Memory(NativeLong.SIZE);
      value.setNativeLong(0,
          new NativeLong(((LongAttribute) attribute).getLongValue().longValue(), true));
      return value;
    } else if (attribute instanceof ByteArrayAttribute) {
      return Cryptoki.bytes(((ByteArrayAttribute) attribute).getByteArrayValue());
    } else if (attribute instanceof CharArrayAttribute) {
      char[] value = ((CharArrayAttribute) attribute).getCharArrayValue();
      return Cryptoki.bytes(new String(value).getBytes(StandardCharsets.UTF_8));
    }
    throw new IllegalArgumentException("Unknown attribute class " + attribute.getClass());
  }

  /**
   * Copies the value of a present attribute to an attribute of the same kind.
   */
  static void copyValue(Attribute from, Attribute to) {
    if ((from instanceof BooleanAttribute) && (to instanceof BooleanAttribute)) {
      ((BooleanAttribute) to).setBooleanValue(((BooleanAttribute) from).getBooleanValue());
    } else if ((from instanceof LongAttribute) && (to instanceof LongAttribute)) {
      ((LongAttribute) to).setLongValue(((LongAttribute) from).getLongValue());
    } else if ((from instanceof ByteArrayAttribute) && (to instanceof ByteArrayAttribute)) {
      ((ByteArrayAttribute) to).setByteArrayValue(((ByteArrayAttribute) from).getByteArrayValue());
    } else if ((from instanceof CharArrayAttribute) && (to instanceof CharArrayAttribute)) {
      ((CharArrayAttribute) to).setCharArrayValue(((CharArrayAttribute) from).getCharArrayValue());
    }
  }

  /**
   * The native CK_MECHANISM {mechanism, pParameter, ulParameterLen} with the given native
   * parameters (null for none).
   */
  static Memory mechanism(Mechanism mechanism, Memory parameters) {
    return Cryptoki.struct(Long.valueOf(mechanism.getMechanismCode()), parameters,
        Long.valueOf((parameters == null) ? 0 : parameters.size()));
  }

  /** The native parameters of a mechanism, or null. */
  static Memory parameters(Mechanism mechanism) {
    Parameters parameters = mechanism.getParameters();
    return (parameters == null) ? null : parameters.toNativeStructure();
  }

}
