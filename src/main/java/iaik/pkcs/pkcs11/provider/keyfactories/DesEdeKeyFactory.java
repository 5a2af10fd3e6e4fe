package iaik.pkcs.pkcs11.provider.keyfactories;

import iaik.pkcs.pkcs11.objects.DES2SecretKey;
import iaik.pkcs.pkcs11.objects.DES3SecretKey;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class implements the JCE SecretKeyFactory used to create DESedeSecretKeys
 * from KeySpecs.
 *
 */
public class DesEdeKeyFactory extends SecretKeyFactory {

    /**
   * Default constructor.
   */
  public DesEdeKeyFactory() {}
    /**
   * Generates a PKCS#11 DES*SecretKey object from the given key spec. This spec
   * must be a javax.crypto.spec.SecretKeySpec or a DESedeKeySpec containing
   * the specified DES* key value. DES2SecretKeys are returned if the key spec's
   * key value is only 16 byte long, DES3SecretKeys otherwise.
   *
   * @param keySpec The spec holding the key information.
   * @return the DES2-or DES3-SecretKey object.
   * @throws NullPointerException      In case the keySpec is null.
   * @throws InvalidKeySpecException   In case the spec is not of the correct
   *                                   class or of the unsupported algorithm.
   */
    protected iaik.pkcs.pkcs11.objects.Object generateKeyObject(KeySpec keySpec) {
    // The try/catch lets the checked InvalidKeySpecException leave a method that declares none.
    try {
      // This rejects null and any spec that is neither a SecretKeySpec nor a DESedeKeySpec, so the
      // final else below is not reached.
      checkKeySpec(keySpec);

      byte[] keyValue;

      if (keySpec instanceof SecretKeySpec) {
        keyValue = ((SecretKeySpec) keySpec).getEncoded();
      } else if (keySpec instanceof DESedeKeySpec) {
        // getKey returns a copy of the spec's key bytes.
        keyValue = ((DESedeKeySpec) keySpec).getKey();
      } else {
        //should never occur since check key spec routine is called
        throw new InvalidKeySpecException("The given key spec is invalid. It " +
                "must be either a" +
                "SecretKeySpec or a DESedeKeySpec.");
      }

      SecretKey secretKey;

      // generate DES 2 key instead of DES 3 key if key size is only 2 key
      if (keyValue.length == 16) {
        DES2SecretKey des2SecretKey = new DES2SecretKey();
        des2SecretKey.getValue().setByteArrayValue(keyValue);
        secretKey = des2SecretKey;
      } else {
        DES3SecretKey des3SecretKey = new DES3SecretKey();
        des3SecretKey.getValue().setByteArrayValue(keyValue);
        secretKey = des3SecretKey;
      }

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
   *                      </code>, <br> <code>DESedeKeySpec.class</code>,<br>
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
  protected KeySpec getKeySpec(javax.crypto.SecretKey key, Class keySpecClass) {
    try {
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

      KeySpec keySpec;
      // The classes are compared with equals, so a subclass of a supported spec class is rejected.
      if (keySpecClass.equals(SecretKeySpec.class)) {
        keySpec = new SecretKeySpec(keyValue, getAlgorithmName());
      } else if (keySpecClass.equals(DESedeKeySpec.class)) {
        try {
          // DESedeKeySpec needs at least 24 bytes. A 16-byte DES2 key therefore fails here and is
          // reported as InvalidKeySpecException.
          keySpec = new DESedeKeySpec(keyValue);
        } catch (InvalidKeyException invalidEx) {
          throw new InvalidKeySpecException("The key value of the given spec is " +
                  "invalid: " + invalidEx.toString());
        }
      } else if (keySpecClass.equals(PKCS11KeySpec.class)) {
          boolean accessibleWithUserAuth;
        /*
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
          accessibleWithUserAuth
                = keyObject.getPrivate().getBooleanValue();
          keySpec = new PKCS11KeySpec(helperKeySpec, null);
          if (accessibleWithUserAuth) {
          ((PKCS11KeySpec) keySpec).setUseUserRole(true);
        }
      } else {
        throw new InvalidKeySpecException("The given key spec class is invalid. " +
                "It must be of either" +
                "SecretKeySpec or DESedeKeySpec.");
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
    return "DESede";
  }

  /**
   * @param algorithmName The algorithm to test.
   * @return Returns <code>true></code> if the given algorithm name matches
   * the algorithm of this factory.
   */
  protected boolean matchesAlgorithm(String algorithmName) {
    return algorithmName != null && algorithmName.equalsIgnoreCase("DESede");
  }


  /**
   * Checks the given keySpec.
   *
   * @param keySpec The key spec.
   * @throws NullPointerException    In case the keySpec is null.
   * @throws InvalidKeySpecException In case the spec is neither a SecretKeySpec
   *                                 of a supported algorithm nor a DESedeKeySpec.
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
        // A SecretKeySpec must name DESede, in any letter case.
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
      } else if (!(keySpec instanceof DESedeKeySpec)) {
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
