package iaik.pkcs.pkcs11.provider.keyfactories;

import iaik.pkcs.pkcs11.objects.Attribute;
import iaik.pkcs.pkcs11.objects.BooleanAttribute;
import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;
import iaik.pkcs.pkcs11.objects.GenericTemplate;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;

import java.security.Key;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Common base of the secret key factories of one algorithm each. A key spec (a SecretKeySpec, or
 * what the subclass accepts, alone or inside a {@link PKCS11KeySpec}) becomes a secret key object
 * on the token; a token secret key whose value is readable becomes a SecretKeySpec or a
 * PKCS11KeySpec.
 * <p>
 * A subclass implements one of two hook pairs: {@link #generateKeyObject(KeySpec)} with
 * {@link #getAlgorithmName()}, or {@link #createKeyObject(KeySpec)} with
 * {@link #getMechanismName()}; and {@link #matchesAlgorithm(String)}.
 */
public abstract class SecretKeyFactory extends PKCS11SecretKeyFactory {

  /**
   * Default constructor.
   */
  public SecretKeyFactory() {
  }

  /**
   * Creates the (template of the) key object for the given key spec. This implementation calls
   * {@link #generateKeyObject(KeySpec)}.
   *
   * @param keySpec the key spec holding the key value (not a PKCS11KeySpec).
   * @return the key object template.
   */
  protected iaik.pkcs.pkcs11.objects.Object createKeyObject(KeySpec keySpec) {
    return generateKeyObject(keySpec);
  }

  /**
   * Creates the (template of the) key object for the given key spec. Subclasses that do not
   * override {@link #createKeyObject(KeySpec)} override this; this implementation returns null.
   *
   * @param keySpec the key spec holding the key value (not a PKCS11KeySpec).
   * @return the key object template.
   */
  protected iaik.pkcs.pkcs11.objects.Object generateKeyObject(KeySpec keySpec) {
    return null;
  }

  /**
   * Gets the algorithm name of the keys of this factory. Subclasses that do not override
   * {@link #getMechanismName()} override this; this implementation returns null.
   *
   * @return the algorithm name.
   */
  protected String getAlgorithmName() {
    return null;
  }

  /**
   * Gets the name of the keys' algorithm, for the key handler and the delegate provider. This
   * implementation returns {@link #getAlgorithmName()}.
   *
   * @return the algorithm name, e.g. "AES".
   */
  protected String getMechanismName() {
    return getAlgorithmName();
  }

  /**
   * @return the algorithm name for the delegate secret key factory.
   */
  protected String getDelegateAlgorithmName() {
    return getMechanismName();
  }

  /**
   * Checks whether the given name is the algorithm of this factory. This implementation compares
   * it with {@link #getMechanismName()}, ignoring case.
   *
   * @param algorithmName the algorithm name.
   * @return true if it matches.
   */
  protected boolean matchesAlgorithm(String algorithmName) {
    return algorithmName != null && algorithmName.equalsIgnoreCase(getMechanismName());
  }

  /**
   * Checks whether the given key encoding format is supported: "RAW".
   *
   * @param format the format.
   * @return true if supported.
   */
  protected boolean isSupportedFormat(String format) {
    return format != null && format.equalsIgnoreCase("RAW");
  }

  /**
   * Checks the given key spec: it must be a SecretKeySpec of the algorithm of this factory with
   * the RAW format.
   *
   * @param keySpec the key spec.
   * @exception NullPointerException if keySpec is null.
   * @exception InvalidKeySpecException (undeclared) if the spec is not accepted.
   */
  protected void checkKeySpec(KeySpec keySpec) {
    if (keySpec == null) {
      throw new NullPointerException("Argument \"keySpec\" must not be null.");
    }
    if (!(keySpec instanceof SecretKeySpec)) {
      throw sneakyThrow(new InvalidKeySpecException("The key spec must be of type javax.crypto.spec.SecretKeySpec."));
    }
    SecretKeySpec secretKeySpec = (SecretKeySpec) keySpec;
    if (!matchesAlgorithm(secretKeySpec.getAlgorithm())) {
      throw sneakyThrow(new InvalidKeySpecException("The algorithm of the given spec is unsupported: "
          + secretKeySpec.getAlgorithm()));
    }
    if (!isSupportedFormat(secretKeySpec.getFormat())) {
      throw sneakyThrow(new InvalidKeySpecException("The format of the key encoding of the given spec is unsupported: "
          + secretKeySpec.getFormat()));
    }
  }

  /**
   * Gets the value of a secret key object.
   *
   * @param keyObject the key object.
   * @return the key value.
   * @exception InvalidKeySpecException if the token does not reveal the value (sensitive or not
   *              extractable).
   */
  protected byte[] getKeyValue(iaik.pkcs.pkcs11.objects.Key keyObject) throws InvalidKeySpecException {
    if (keyObject == null) {
      throw new NullPointerException("Argument \"keyObject\" must not be null.");
    }
    java.lang.Object value = keyObject.getAttributeTable().get(Attribute.VALUE);
    if (!(value instanceof ByteArrayAttribute) || !((ByteArrayAttribute) value).isPresent()
        || ((ByteArrayAttribute) value).isSensitive() || ((ByteArrayAttribute) value).getByteArrayValue() == null) {
      throw new InvalidKeySpecException("The value of the key is not extractable (sensitive or not extractable).");
    }
    return (byte[]) ((ByteArrayAttribute) value).getByteArrayValue().clone();
  }

  /**
   * Creates a token secret key from a key spec: a PKCS11KeySpec (its inner spec gives the key
   * value, its template and session settings apply) or another key spec (default settings). The
   * key is extractable (CKA_EXTRACTABLE true) unless the template says otherwise.
   *
   * @param keySpec the key spec.
   * @return the new token secret key.
   * @exception InvalidKeySpecException if the key spec is not accepted or the token fails.
   */
  protected SecretKey createSecretKey(KeySpec keySpec) throws InvalidKeySpecException {
    if (keySpec == null) {
      throw new NullPointerException("Argument \"keySpec\" must not be null.");
    }
    PKCS11KeySpec pkcs11KeySpec = (keySpec instanceof PKCS11KeySpec) ? (PKCS11KeySpec) keySpec
        : new PKCS11KeySpec(keySpec, null);

    iaik.pkcs.pkcs11.objects.Object keyObject = createKeyObject(pkcs11KeySpec.getKeySpec());
    if (keyObject == null) {
      throw new InvalidKeySpecException("Unsupported key spec: " + pkcs11KeySpec.getKeySpec());
    }
    if (keyObject instanceof iaik.pkcs.pkcs11.objects.SecretKey) {
      // the caller knows the value anyway: unless the template says otherwise, the key stays
      // extractable, so that getKeySpec can give it back
      BooleanAttribute extractable = ((iaik.pkcs.pkcs11.objects.SecretKey) keyObject).getExtractable();
      if (!extractable.isPresent()) {
        extractable.setBooleanValue(Boolean.TRUE);
      }
    }
    iaik.pkcs.pkcs11.objects.Object userTemplate = pkcs11KeySpec.getKeyTemplate();
    if (userTemplate != null) {
      GenericTemplate template = new GenericTemplate();
      template.addAllPresentAttributes(keyObject);
      template.addAllPresentAttributes(userTemplate);
      keyObject = template;
    }

    this.keySpec = pkcs11KeySpec;
    Key key = createKey(keyObject);
    if (!(key instanceof SecretKey)) {
      throw new InvalidKeySpecException("The token created no secret key: " + key);
    }
    return (SecretKey) key;
  }

  /**
   * @see PKCS11SecretKeyFactory#getKeySpecFromKey(SecretKey, Class)
   */
  protected KeySpec getKeySpecFromKey(SecretKey key, Class keySpec) throws InvalidKeySpecException {
    return getKeySpec(key, keySpec);
  }

  /**
   * Converts a token secret key with readable value into a key spec: a SecretKeySpec (for
   * SecretKeySpec.class or KeySpec.class) or a PKCS11KeySpec wrapping one.
   *
   * @param key the token secret key.
   * @param keySpecClass the requested key spec class.
   * @return the key spec.
   * @exception InvalidKeySpecException if the key is no token secret key, its value is not
   *              readable or the class is not supported.
   */
  protected KeySpec getKeySpec(SecretKey key, Class keySpecClass) throws InvalidKeySpecException {
    if (key == null) {
      throw new NullPointerException("Argument \"key\" must not be null.");
    }
    if (keySpecClass == null) {
      throw new NullPointerException("Argument \"keySpecClass\" must not be null.");
    }
    if (!(key instanceof IAIKPKCS11SecretKey)) {
      throw new InvalidKeySpecException("For this factory, the key must be a IAIKPKCS11SecretKey.");
    }
    iaik.pkcs.pkcs11.objects.Key keyObject = ((IAIKPKCS11SecretKey) key).getKeyObject();
    SecretKeySpec secretKeySpec = new SecretKeySpec(getKeyValue(keyObject), getMechanismName());
    if (keySpecClass.equals(PKCS11KeySpec.class)) {
      PKCS11KeySpec pkcs11KeySpec = new PKCS11KeySpec(secretKeySpec, null);
      pkcs11KeySpec.setTokenManager(((IAIKPKCS11SecretKey) key).getTokenManager());
      return pkcs11KeySpec;
    } else if (keySpecClass.isAssignableFrom(SecretKeySpec.class)) {
      return secretKeySpec;
    }
    throw new InvalidKeySpecException("The given key spec class is invalid. It must be SecretKeySpec or PKCS11KeySpec.");
  }

  /**
   * Rethrows the given throwable without declaring it.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
