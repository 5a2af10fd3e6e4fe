package iaik.pkcs.pkcs11.provider.keyfactories;

import iaik.pkcs.pkcs11.objects.DESSecretKey;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class implements the JCE SecretKeyFactory used to create DESSecretKeys
 * from KeySpecs.
 *
 */
public class DesKeyFactory extends SecretKeyFactory {

    /**
   * Default constructor.
   */
  public DesKeyFactory() {}
    

    /**
   * Generates a PKCS#11 DESSecretKey object from the given key spec. This spec
   * must be a javax.crypto.spec.SecretKeySpec or a DESKeySpec containing the
   * specified DES key value.
   *
   * @param keySpec The spec holding the key information.
   * @return the PKCS#11 DESSecretKey object.
   * @throws NullPointerException      In case the keySpec is null.
   * @throws InvalidKeySpecException   In case the spec is not of the correct
   *                                   class or of the unsupported algorithm.
   */
    protected iaik.pkcs.pkcs11.objects.Object generateKeyObject(KeySpec keySpec) {
    // The try/catch lets the checked InvalidKeySpecException leave a method that declares none.
    try {
      // This rejects null and any spec that is neither a SecretKeySpec nor a DESKeySpec, so the
      // final else below is not reached.
      checkKeySpec(keySpec);

      DESSecretKey secretKey;
      byte[] keyValue;

      if (keySpec instanceof SecretKeySpec) {
        keyValue = ((SecretKeySpec) keySpec).getEncoded();
      } else if (keySpec instanceof DESKeySpec) {
        // getKey returns a copy of the 8 key bytes.
        keyValue = ((DESKeySpec) keySpec).getKey();
      } else
        //should never occur since check key spec routine is called
        throw new InvalidKeySpecException("The given key spec is invalid. It " +
                "must be either a" +
                "SecretKeySpec or a DESKeySpec.");

      secretKey = new DESSecretKey();
      // The length is not checked here. A SecretKeySpec may carry any byte count, while a
      // DESKeySpec always gives 8 bytes.
      secretKey.getValue().setByteArrayValue(keyValue);

      return secretKey;
    } catch (Throwable ex) {
      throw sneakyThrow(ex);
    }
  }

  /**
   * Converts a <code>SecretKey</code> object into a <code> KeySpec</code>
   * object. Only PKCS#11 SecretKeys can be converted to KeySpecs.
   *
   * @param key           The secret key to convert.
   * @param keySpecClass  the class object of the requested KeySpec, which
   *                      be one of the following: <br> <code>SecretKeySpec.class
   *                      </code>, <br> <code>DESKeySpec.class</code>,<br>
   *                      or <code>iaik.pkcs.pkcs11.provider.keyfactories.PKCS11KeySpec.class
   *                      </code>.
   * @return the <code> KeySpec</code> containing the key value of the given key.
   * @throws NullPointerException      In case, either one of the arguments is
   *                                   null.
   * @throws InvalidKeySpecException   In case, either the given key is not a
   *                                   IAIKPKCS11SecretKey, or the given
   *                                   keySpecClass is other than those being
   *                                   described above.
   */
  protected KeySpec getKeySpec(SecretKey key, Class keySpecClass) {
    try {
      KeySpec keySpec = null;

      // The null checks come before the type check, so a null key gives NullPointerException, not
      // InvalidKeySpecException.
      if (key == null) {
        throw new NullPointerException("Argument \"key\" must not be null.");
      }
      if (keySpecClass == null) {
        throw new NullPointerException("Argument \"keySpecClass\" must not be " +
                "null.");
      }

      if (!(key instanceof IAIKPKCS11SecretKey)) {
        throw new InvalidKeySpecException("For this factory, the key must be " +
                "a IAIKPKCS11SecretKey.");
      }

      Key keyObject = ((IAIKPKCS11SecretKey) key).getKeyObject();
      byte[] keyValue = getKeyValue(keyObject);

      // The classes are compared with equals, so a subclass of a supported spec class is rejected.
      if (keySpecClass.equals(SecretKeySpec.class)) {
        keySpec = new SecretKeySpec(keyValue, getAlgorithmName());
      } else if (keySpecClass.equals(DESKeySpec.class)) {
        try {
          // DESKeySpec needs at least 8 bytes and keeps only the first 8. A shorter value becomes
          // InvalidKeySpecException.
          keySpec = new DESKeySpec(keyValue);
        } catch (InvalidKeyException invalidEx) {
          throw new InvalidKeySpecException("The key value of the given spec is " +
                  "invalid: " + invalidEx.toString());
        }
      } else if (keySpecClass.equals(PKCS11KeySpec.class)) {/*
         * A keySpec of class PKCS11KeySpec is requested. As a helper
         * we create a standard SecretKeySpec first from the key value
         * of the given SecretKey (which may be a PKCS#11 key).
         * Then, we create a PKCS11KeySpec containing this SecretKeySpec.
         * If the PKCS#11 key object is private, we set the useUserRole
         * flag to true in the KeySpec, to indicate, that the user has
         * been authenticated (the user role).
         */
        SecretKeySpec helperKeySpec
          = new SecretKeySpec(keyValue, getAlgorithmName());
          // CKA_PRIVATE of the token object decides whether the spec asks for the user role.
          boolean accessibleWithUserAuth
            = keyObject.getPrivate().getBooleanValue();
          keySpec = new PKCS11KeySpec(helperKeySpec, null);
          if (accessibleWithUserAuth) {
          ((PKCS11KeySpec) keySpec).setUseUserRole(true);
        }
      } else {
        throw new InvalidKeySpecException("The given key spec class is invalid. " +
                "It must be of either" +
                "SecretKeySpec or DESKeySpec.");

      }
      return keySpec;
    } catch (Throwable ex) {
      throw sneakyThrow(ex);
    }
  }

  /**
   * Return the name of the algorithm.
   *
   * @return the name of the algorithm
   */
  protected String getAlgorithmName() {
    return "DES";
  }

  /**
   * @param algorithmName The algorithm to test.
   * @return Returns <code>true></code> if the given algorithm name matches
   * the algorithm of this factory.
   */
  protected boolean matchesAlgorithm(String algorithmName) {
    return algorithmName != null && algorithmName.equalsIgnoreCase("DES");
  }
  /**
   * Checks the given keySpec.
   *
   * @param keySpec The key spec.
   * @throws NullPointerException    In case the keySpec is null.
   * @throws InvalidKeySpecException In case the spec is neither a SecretKeySpec
   *                                 of a supported algorithm nor a DESKeySpec.
   */
  protected void checkKeySpec(KeySpec keySpec) {
    try {
      // A null spec gives NullPointerException before any type test.
      if (keySpec == null) {
        throw new NullPointerException("Argument \"keySpec\" must not be null.");
      }

      SecretKeySpec secretKeySpec;
      if (keySpec instanceof SecretKeySpec) {
        secretKeySpec = (SecretKeySpec) keySpec;

        // check the algorithm.
        String algorithm = secretKeySpec.getAlgorithm();
        // A SecretKeySpec must name DES, in any letter case. "DESede" does not match.
        if (!matchesAlgorithm(algorithm)) {
          throw new InvalidKeySpecException("The algorithm of the given spec " +
                  "is unsupported: " + algorithm);
        }

        // check the format of the key encoding.
        String format = secretKeySpec.getFormat();
        if (!isSupportedFormat(format)) {
          throw new InvalidKeySpecException("The format of the key encoding of " +
                  "the given spec " +
                  "is unsupported: " + format);
        }
      } else if (!(keySpec instanceof DESKeySpec)) {
        throw new InvalidKeySpecException("The key spec must be of type " +
                "javax.crypto.spec.SecretKeySpec.");
      }
    } catch (Throwable ex) {
      throw sneakyThrow(ex);
    }
  }

  /**
   * Rethrows the given throwable without declaring it.
   */
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // Generics are erased, so the original throwable propagates unchanged. The RuntimeException
    // return type only lets callers write "throw sneakyThrow(ex)".
    throw (T) thrown;
  }
}
