package iaik.pkcs.pkcs11.provider.keys;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.objects.Attribute;
import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;
import iaik.pkcs.pkcs11.objects.Key.KeyType;
import iaik.pkcs.pkcs11.objects.LongAttribute;
import iaik.pkcs.pkcs11.provider.DelegateProvider;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.TokenManager;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.KeySpec;
import java.util.Arrays;

/**
 * A JCA key that stands for a key object on a PKCS#11 token. The key value normally stays on the
 * token; the engines of this provider use the key object. A key that is a session object keeps
 * the session it belongs to open (see {@link #setSession(Session)}).
 */
public abstract class IAIKPKCS11Key implements Key {

  /**
   * The token manager of the token that holds the key object.
   */
  protected TokenManager tokenManager;

  /**
   * The key object on the token.
   */
  protected iaik.pkcs.pkcs11.objects.Key keyObject;

  /**
   * Creates a key for the given key object.
   *
   * @param tokenManager the token manager of the token holding the key object.
   * @param keyObject the key object.
   */
  protected IAIKPKCS11Key(TokenManager tokenManager, iaik.pkcs.pkcs11.objects.Key keyObject) {
    if (keyObject == null) {
      throw new NullPointerException("Argument \"keyObject\" must not be null.");
    }
    this.tokenManager = tokenManager;
    this.keyObject = keyObject;
  }

  /**
   * Creates the provider key for the given key object: an {@link IAIKPKCS11SecretKey}, an
   * {@link IAIKPKCS11PublicKey} or an {@link IAIKPKCS11PrivateKey} (DH and X9.42 DH keys get their
   * DH classes, EC keys their EC classes).
   *
   * @param tokenManager the token manager of the token holding the key object.
   * @param keyObject the key object.
   * @return the key, or null if keyObject is null.
   * @exception IAIKPkcs11Exception if the object is of no key class.
   */
  public static IAIKPKCS11Key create(TokenManager tokenManager, iaik.pkcs.pkcs11.objects.Key keyObject) {
    if (keyObject == null) {
      return null;
    }
    if (keyObject instanceof iaik.pkcs.pkcs11.objects.SecretKey) {
      return new IAIKPKCS11SecretKey(tokenManager, keyObject);
    }
    Long keyType = (keyObject.getKeyType() != null) ? keyObject.getKeyType().getLongValue() : null;
    boolean dh = KeyType.DH.equals(keyType) || KeyType.X9_42_DH.equals(keyType);
    boolean ec = KeyType.EC.equals(keyType);
    if (keyObject instanceof iaik.pkcs.pkcs11.objects.PublicKey) {
      return dh ? new IAIKPKCS11DhPublicKey(tokenManager, keyObject)
          : ec ? new IAIKPKCS11EcPublicKey(tokenManager, keyObject) : new IAIKPKCS11PublicKey(tokenManager, keyObject);
    }
    if (keyObject instanceof iaik.pkcs.pkcs11.objects.PrivateKey) {
      return dh ? new IAIKPKCS11DhPrivateKey(tokenManager, keyObject)
          : ec ? new IAIKPKCS11EcPrivateKey(tokenManager, keyObject) : new IAIKPKCS11PrivateKey(tokenManager, keyObject);
    }
    throw new IAIKPkcs11Exception("Object is not a key object: " + keyObject);
  }

  /**
   * JCA algorithm names and their PKCS#11 key types (CKK_). The first name of a key type is the one
   * its keys report as algorithm.
   */
  protected static final Object[][] ALGORITHMS = {
    {"AES", KeyType.AES}, {"DES", KeyType.DES}, {"DESede", KeyType.DES3}, {"TripleDES", KeyType.DES3},
    {"DES3", KeyType.DES3}, {"3DES", KeyType.DES3}, {"DESede", KeyType.DES2}, {"DES2", KeyType.DES2}, {"RC2", KeyType.RC2},
    {"RC4", KeyType.RC4}, {"ARCFOUR", KeyType.RC4}, {"RC5", KeyType.RC5}, {"CAST", KeyType.CAST},
    {"CAST3", KeyType.CAST3}, {"CAST128", KeyType.CAST128}, {"CAST5", KeyType.CAST128},
    {"IDEA", KeyType.IDEA}, {"Blowfish", KeyType.BLOWFISH}, {"Twofish", KeyType.TWOFISH},
    {"GenericSecret", KeyType.GENERIC_SECRET}, {"Generic", KeyType.GENERIC_SECRET},
    {"RSA", KeyType.RSA}, {"DSA", KeyType.DSA}, {"DH", KeyType.DH},
    {"DiffieHellman", KeyType.DH}, {"DH", KeyType.X9_42_DH}, {"DH/X9.42", KeyType.X9_42_DH},
    {"EC", KeyType.EC}, {"ECDSA", KeyType.EC}, {"ECDH", KeyType.EC}, {"KEA", KeyType.KEA}
  };

  /**
   * Gets the PKCS#11 key type (CKK_) for a JCA algorithm name, e.g. AES for "AES", DES3 for
   * "DESede", EC for "EC" or "ECDSA". HMAC, TLS and SSL names give GENERIC_SECRET.
   *
   * @param algorithm the JCA algorithm name (case is ignored).
   * @return the key type, or null if the name is unknown.
   */
  public static Long getAlgorithmCode(String algorithm) {
    for (int i = 0; i < ALGORITHMS.length; i++) {
      if (((String) ALGORITHMS[i][0]).equalsIgnoreCase(algorithm)) {
        return (Long) ALGORITHMS[i][1];
      }
    }
    String name = (algorithm != null) ? algorithm.toUpperCase() : "";
    return (name.startsWith("HMAC") || name.startsWith("TLS") || name.startsWith("SSL"))
        ? KeyType.GENERIC_SECRET : null;
  }

  /**
   * Gets the JCA algorithm name for a PKCS#11 key type.
   *
   * @param keyType the key type (CKK_).
   * @return the JCA name, or null if unknown.
   */
  static String getAlgorithmName(Long keyType) {
    for (int i = 0; i < ALGORITHMS.length; i++) {
      if (ALGORITHMS[i][1].equals(keyType)) {
        return (String) ALGORITHMS[i][0];
      }
    }
    return null;
  }

  /**
   * @return the key object on the token.
   */
  public iaik.pkcs.pkcs11.objects.Key getKeyObject() {
    return keyObject;
  }

  /**
   * @return the token manager of the token holding the key object.
   */
  public TokenManager getTokenManager() {
    return tokenManager;
  }

  /**
   * Sets the session that owns the key object, if it is a session object. The token manager keeps
   * that session open as long as this key lives and closes it when its last key is gone.
   *
   * @param session the session that created the key object.
   */
  public void setSession(Session session) {
    if (session != null) {
      tokenManager.keepSession(this, session);
    }
  }

  /**
   * @return the JCA name of the algorithm of the key, from its key type.
   */
  public String getAlgorithm() {
    return getAlgorithmName(getKeyType());
  }

  /**
   * @return "X.509" for a public key, "PKCS#8" for a private key, if the key has an encoding;
   *         else null.
   */
  public String getFormat() {
    return (getEncoded() != null) ? ((this instanceof PublicKey) ? "X.509" : "PKCS#8") : null;
  }

  /**
   * @return the X.509 encoding of a DSA, DH or EC public key, or the PKCS#8 encoding of a DSA, DH
   *         or EC private key whose private value is readable; else null.
   */
  public byte[] getEncoded() {
    return encode(getAlgorithm(), getKeySpec(), this instanceof PublicKey);
  }

  /**
   * Gets the JCA key spec of this public or private key from its token attributes; the DH and EC
   * classes override it.
   *
   * @return the DSAPublicKeySpec or DSAPrivateKeySpec of a DSA key, or null if the token did not
   *         reveal its values or the key is of another type.
   */
  protected KeySpec getKeySpec() {
    BigInteger value = getAttributeInteger(Attribute.VALUE);
    BigInteger p = getAttributeInteger(Attribute.PRIME);
    BigInteger q = getAttributeInteger(Attribute.SUBPRIME);
    BigInteger g = getAttributeInteger(Attribute.BASE);
    if (!KeyType.DSA.equals(getKeyType()) || value == null || p == null || q == null || g == null) {
      return null;
    }
    return (this instanceof PublicKey) ? new DSAPublicKeySpec(value, p, q, g) : new DSAPrivateKeySpec(value, p, q, g);
  }

  /**
   * @return the key type (CKK_) of the key object, or null if it is not known.
   */
  protected Long getKeyType() {
    LongAttribute keyType = keyObject.getKeyType();
    return (keyType != null) ? keyType.getLongValue() : null;
  }

  /**
   * Gets the value of a byte array attribute of the key object, as it was read from the token.
   *
   * @param type the attribute type, e.g. Attribute.VALUE.
   * @return the value, or null if the token did not reveal it.
   */
  protected byte[] getAttributeBytes(Long type) {
    java.lang.Object attribute = keyObject.getAttributeTable().get(type);
    if (!(attribute instanceof ByteArrayAttribute)) {
      return null;
    }
    ByteArrayAttribute byteArrayAttribute = (ByteArrayAttribute) attribute;
    if (!byteArrayAttribute.isPresent() || byteArrayAttribute.isSensitive()) {
      return null;
    }
    return byteArrayAttribute.getByteArrayValue();
  }

  /**
   * Gets a byte array attribute of the key object as unsigned big integer.
   *
   * @param type the attribute type.
   * @return the value, or null if the token did not reveal it.
   */
  protected BigInteger getAttributeInteger(Long type) {
    byte[] value = getAttributeBytes(type);
    return (value != null) ? new BigInteger(1, value) : null;
  }

  /**
   * Gets the EC domain parameters from the CKA_EC_PARAMS attribute, as far as the delegate
   * provider knows the curve.
   *
   * @return the parameters, or null.
   */
  protected ECParameterSpec getEcParameterSpec() {
    byte[] encodedParams = getAttributeBytes(Attribute.EC_PARAMS);
    if (encodedParams == null) {
      return null;
    }
    try {
      AlgorithmParameters params = getDelegateProvider().getParameters("EC");
      if (params == null) {
        params = AlgorithmParameters.getInstance("EC");
      }
      params.init(encodedParams);
      return params.getParameterSpec(ECParameterSpec.class);
    } catch (Exception ex) {
      return null;
    }
  }

  /**
   * Decodes an uncompressed EC point, raw or wrapped in a DER OCTET STRING (CKA_EC_POINT).
   *
   * @param encodedPoint the encoded point.
   * @param params the curve parameters.
   * @return the point, or null if it cannot be decoded.
   */
  protected static ECPoint decodeEcPoint(byte[] encodedPoint, ECParameterSpec params) {
    if (encodedPoint == null || params == null) {
      return null;
    }
    int fieldLength = (params.getCurve().getField().getFieldSize() + 7) / 8;
    byte[] point = encodedPoint;
    if (point.length != 2 * fieldLength + 1) {
      point = getOctetStringContent(point);
    }
    if (point == null || point.length != 2 * fieldLength + 1 || point[0] != 0x04) {
      return null;
    }
    byte[] x = new byte[fieldLength];
    byte[] y = new byte[fieldLength];
    System.arraycopy(point, 1, x, 0, fieldLength);
    System.arraycopy(point, 1 + fieldLength, y, 0, fieldLength);
    return new ECPoint(new BigInteger(1, x), new BigInteger(1, y));
  }

  /**
   * Gets the content of a DER OCTET STRING, e.g. the point in CKA_EC_POINT.
   *
   * @param der the encoding: tag 0x04, length, content.
   * @return the content, or null if it is no OCTET STRING.
   */
  public static byte[] getOctetStringContent(byte[] der) {
    int offset = 2;
    if (der.length > 2 && (der[1] & 0x80) != 0) {
      offset += der[1] & 0x7f;
    }
    if (der.length < offset || der[0] != 0x04) {
      return null;
    }
    return Arrays.copyOfRange(der, offset, der.length);
  }

  /**
   * @return the delegate provider of the token manager's provider, or the global one.
   */
  protected DelegateProvider getDelegateProvider() {
    if (tokenManager != null && tokenManager.getProvider() != null) {
      return tokenManager.getProvider().getDelegateProvider();
    }
    return IAIKPkcs11.getGlobalDelegateProvider();
  }

  /**
   * Gets the key factory for the algorithm from the delegate provider.
   *
   * @param algorithm the algorithm name.
   * @return the key factory, or null.
   */
  protected KeyFactory getKeyFactory(String algorithm) {
    try {
      // not KeyFactory.getInstance: that may pick this provider, whose factories create token keys
      return getDelegateProvider().getKeyFactory(algorithm);
    } catch (RuntimeException ex) {
      return null;
    }
  }

  /**
   * Encodes the key described by a key spec with the delegate's key factory.
   *
   * @param algorithm the key factory algorithm.
   * @param keySpec the key spec, may be null.
   * @param publicKey true for a public key (X.509 encoding), false for a private key (PKCS#8).
   * @return the encoding, or null if not possible.
   */
  protected byte[] encode(String algorithm, KeySpec keySpec, boolean publicKey) {
    if (keySpec == null) {
      return null;
    }
    KeyFactory keyFactory = getKeyFactory(algorithm);
    if (keyFactory == null) {
      return null;
    }
    try {
      Key key = publicKey ? (Key) keyFactory.generatePublic(keySpec) : (Key) keyFactory.generatePrivate(keySpec);
      return key.getEncoded();
    } catch (Exception ex) {
      return null;
    }
  }

  /**
   * @return a string with the algorithm and the key object.
   */
  public String toString() {
    return getClass().getName() + " (" + getAlgorithm() + "): " + keyObject;
  }
}
