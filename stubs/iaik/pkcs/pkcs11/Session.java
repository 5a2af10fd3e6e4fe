// Stand-in for the outside PKCS#11 wrapper library: a session with a token (calls the native
// module through JNA).
package iaik.pkcs.pkcs11;

import com.sun.jna.Memory;
import com.sun.jna.NativeLong;
import com.sun.jna.ptr.NativeLongByReference;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.KeyPair;
import iaik.pkcs.pkcs11.objects.PrivateKey;
import iaik.pkcs.pkcs11.objects.PublicKey;
import iaik.pkcs.pkcs11.parameters.Parameters;
import iaik.pkcs.pkcs11.wrapper.Cryptoki;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * A session with a token. Every method is one PKCS#11 call (or two, where the first one asks for
 * the length of the output); a return value other than CKR_OK throws a PKCS11Exception with that
 * value. Methods that create objects return the object read back from the token, of the class
 * that fits it.
 */
public class Session {

  /** The token. */
  protected Token token;

  /** The CK_SESSION_HANDLE. */
  protected long sessionHandle;

  Session(Token token, long sessionHandle) {
    this.token = token;
    this.sessionHandle = sessionHandle;
  }

  /**
   * @return the token of the session
   */
  public Token getToken() {
    return token;
  }

  /**
   * @return the CK_SESSION_HANDLE
   */
  public long getSessionHandle() {
    return sessionHandle;
  }

  private Cryptoki cryptoki() {
    return token.getSlot().getModule().getCryptoki();
  }

  private Long handle() {
    return Long.valueOf(sessionHandle);
  }

  private static Long handleOf(iaik.pkcs.pkcs11.objects.Object object) {
    return Long.valueOf(object.getObjectHandle());
  }

  private static Long length(byte[] data) {
    return Long.valueOf((data == null) ? 0 : data.length);
  }

  /**
   * Calls a function whose last two arguments are an output buffer and its length: first with a
   * NULL buffer for the length, then with a buffer of that length.
   */
  private byte[] output(String function, Object... args) throws TokenException {
    Object[] allArgs = new Object[args.length + 2];
    System.arraycopy(args, 0, allArgs, 0, args.length);
    NativeLongByReference length = new NativeLongByReference(new NativeLong(0));
    allArgs[args.length + 1] = length;
    cryptoki().call(function, allArgs);
    Memory buffer = new Memory(Math.max(length.getValue().longValue(), 1));
    allArgs[args.length] = buffer;
    cryptoki().call(function, allArgs);
    return buffer.getByteArray(0, (int) length.getValue().longValue());
  }

  private iaik.pkcs.pkcs11.objects.Object read(NativeLongByReference objectHandle)
      throws TokenException {
    return iaik.pkcs.pkcs11.objects.Object.getInstance(this, objectHandle.getValue().longValue());
  }

  /**
   * Closes the session (C_CloseSession).
   *
   * @throws TokenException if C_CloseSession fails
   */
  public void closeSession() throws TokenException {
    cryptoki().call("C_CloseSession", handle());
  }

  /**
   * Reads state and flags of the session (C_GetSessionInfo).
   *
   * @return the session info
   * @throws TokenException if C_GetSessionInfo fails
   */
  public SessionInfo getSessionInfo() throws TokenException {
    // CK_SESSION_INFO {slotID, state, flags, ulDeviceError}
    Memory info = new Memory(4L * NativeLong.SIZE);
    info.clear();
    cryptoki().call("C_GetSessionInfo", handle(), info);
    long flags = info.getNativeLong(2L * NativeLong.SIZE).longValue();
    return new SessionInfo(new State(info.getNativeLong(NativeLong.SIZE).longValue()),
        (flags & PKCS11Constants.CKF_RW_SESSION) != 0);
  }

  /**
   * Logs the user or the security officer in (C_Login).
   *
   * @param securityOfficer true for the security officer (CKU_SO), false for the user (CKU_USER)
   * @param pin the PIN; null for a login through a protected authentication path
   * @throws TokenException if C_Login fails
   */
  public void login(boolean securityOfficer, char[] pin) throws TokenException {
    byte[] pinBytes = (pin == null) ? null
        : new String(pin).getBytes(StandardCharsets.UTF_8);
    cryptoki().call("C_Login", handle(),
        Long.valueOf(securityOfficer ? PKCS11Constants.CKU_SO : PKCS11Constants.CKU_USER),
        pinBytes, length(pinBytes));
  }

  /**
   * Logs out (C_Logout).
   *
   * @throws TokenException if C_Logout fails
   */
  public void logout() throws TokenException {
    cryptoki().call("C_Logout", handle());
  }

  /**
   * Creates an object on the token (C_CreateObject).
   *
   * @param template the attributes of the new object
   * @return the new object read back from the token
   * @throws TokenException if C_CreateObject fails
   */
  public iaik.pkcs.pkcs11.objects.Object createObject(iaik.pkcs.pkcs11.objects.Object template)
      throws TokenException {
    Templates.Template attributes = new Templates.Template(template);
    NativeLongByReference objectHandle = new NativeLongByReference(new NativeLong(0));
    cryptoki().call("C_CreateObject", handle(), attributes.array, attributes.count, objectHandle);
    return read(objectHandle);
  }

  /**
   * Copies an object (C_CopyObject).
   *
   * @param source the object to copy
   * @param template attributes that differ in the copy, or null
   * @return the copy read back from the token
   * @throws TokenException if C_CopyObject fails
   */
  public iaik.pkcs.pkcs11.objects.Object copyObject(iaik.pkcs.pkcs11.objects.Object source,
      iaik.pkcs.pkcs11.objects.Object template) throws TokenException {
    Templates.Template attributes = new Templates.Template(template);
    NativeLongByReference objectHandle = new NativeLongByReference(new NativeLong(0));
    cryptoki().call("C_CopyObject", handle(), handleOf(source), attributes.array,
        attributes.count, objectHandle);
    return read(objectHandle);
  }

  /**
   * Destroys an object (C_DestroyObject).
   *
   * @param object the object
   * @throws TokenException if C_DestroyObject fails
   */
  public void destroyObject(iaik.pkcs.pkcs11.objects.Object object) throws TokenException {
    cryptoki().call("C_DestroyObject", handle(), handleOf(object));
  }

  /**
   * Sets attributes of an object on the token (C_SetAttributeValue); the present attributes of
   * the template are also copied into the given object.
   *
   * @param object the object
   * @param template the attributes to set
   * @throws TokenException if C_SetAttributeValue fails
   */
  public void setAttributeValues(iaik.pkcs.pkcs11.objects.Object object,
      iaik.pkcs.pkcs11.objects.Object template) throws TokenException {
    Templates.Template attributes = new Templates.Template(template);
    cryptoki().call("C_SetAttributeValue", handle(), handleOf(object), attributes.array,
        attributes.count);
    for (iaik.pkcs.pkcs11.objects.Attribute attribute : template.getAttributeTable().values()) {
      iaik.pkcs.pkcs11.objects.Attribute target = object.getAttributeTable()
          .get(attribute.getType());
      if (attribute.isPresent() && (target != null) && (target != attribute)) {
        Templates.copyValue(attribute, target);
      }
    }
  }

  /**
   * Starts a search for objects (C_FindObjectsInit).
   *
   * @param template the attributes the objects must have; null for all objects
   * @throws TokenException if C_FindObjectsInit fails
   */
  public void findObjectsInit(iaik.pkcs.pkcs11.objects.Object template) throws TokenException {
    Templates.Template attributes = new Templates.Template(template);
    cryptoki().call("C_FindObjectsInit", handle(), attributes.array, attributes.count);
  }

  /**
   * Continues a search (C_FindObjects).
   *
   * @param maxCount the maximum number of objects to return
   * @return the next objects found, read from the token; an empty array at the end. An object
   *         destroyed before it is read (e.g. with the session that made it) is not found.
   * @throws TokenException if C_FindObjects or reading an object fails
   */
  public iaik.pkcs.pkcs11.objects.Object[] findObjects(int maxCount) throws TokenException {
    Memory handles = new Memory((long) Math.max(maxCount, 1) * NativeLong.SIZE);
    NativeLongByReference count = new NativeLongByReference(new NativeLong(0));
    Vector<iaik.pkcs.pkcs11.objects.Object> objects = new Vector<iaik.pkcs.pkcs11.objects.Object>();
    do {
      cryptoki().call("C_FindObjects", handle(), handles, Long.valueOf(maxCount), count);
      for (int i = 0; i < count.getValue().longValue(); i++) {
        long objectHandle = handles.getNativeLong((long) i * NativeLong.SIZE).longValue();
        try {
          objects.addElement(iaik.pkcs.pkcs11.objects.Object.getInstance(this, objectHandle));
        } catch (PKCS11Exception ex) {
          if (exists(objectHandle)) {
            throw ex;
          }
        }
      }
    } while (objects.isEmpty() && count.getValue().longValue() > 0);
    return objects.toArray(new iaik.pkcs.pkcs11.objects.Object[objects.size()]);
  }

  /**
   * Tells whether an object is still there: its handle is valid.
   */
  private boolean exists(long objectHandle) throws TokenException {
    try {
      cryptoki().call("C_GetAttributeValue", handle(), Long.valueOf(objectHandle),
          Cryptoki.struct(Long.valueOf(PKCS11Constants.CKA_CLASS), null, Long.valueOf(0)), Long.valueOf(1));
      return true;
    } catch (PKCS11Exception ex) {
      if (ex.getErrorCode() == PKCS11Constants.CKR_OBJECT_HANDLE_INVALID) {
        return false;
      }
      throw ex;
    }
  }

  /**
   * Ends a search (C_FindObjectsFinal).
   *
   * @throws TokenException if C_FindObjectsFinal fails
   */
  public void findObjectsFinal() throws TokenException {
    cryptoki().call("C_FindObjectsFinal", handle());
  }

  /**
   * Starts an encryption (C_EncryptInit).
   *
   * @param mechanism the mechanism with its parameters
   * @param key the key
   * @throws TokenException if C_EncryptInit fails
   */
  public void encryptInit(Mechanism mechanism, Key key) throws TokenException {
    cryptoki().call("C_EncryptInit", handle(),
        Templates.mechanism(mechanism, Templates.parameters(mechanism)), handleOf(key));
  }

  /**
   * Encrypts in one part (C_Encrypt).
   *
   * @param data the data
   * @return the encrypted data
   * @throws TokenException if C_Encrypt fails
   */
  public byte[] encrypt(byte[] data) throws TokenException {
    return output("C_Encrypt", handle(), data, length(data));
  }

  /**
   * Continues a multi-part encryption (C_EncryptUpdate).
   *
   * @param part the next part of the data
   * @return the encrypted data so far available
   * @throws TokenException if C_EncryptUpdate fails
   */
  public byte[] encryptUpdate(byte[] part) throws TokenException {
    return output("C_EncryptUpdate", handle(), part, length(part));
  }

  /**
   * Ends a multi-part encryption (C_EncryptFinal).
   *
   * @return the last encrypted data
   * @throws TokenException if C_EncryptFinal fails
   */
  public byte[] encryptFinal() throws TokenException {
    return output("C_EncryptFinal", handle());
  }

  /**
   * Starts a decryption (C_DecryptInit).
   *
   * @param mechanism the mechanism with its parameters
   * @param key the key
   * @throws TokenException if C_DecryptInit fails
   */
  public void decryptInit(Mechanism mechanism, Key key) throws TokenException {
    cryptoki().call("C_DecryptInit", handle(),
        Templates.mechanism(mechanism, Templates.parameters(mechanism)), handleOf(key));
  }

  /**
   * Decrypts in one part (C_Decrypt).
   *
   * @param data the encrypted data
   * @return the decrypted data
   * @throws TokenException if C_Decrypt fails
   */
  public byte[] decrypt(byte[] data) throws TokenException {
    return output("C_Decrypt", handle(), data, length(data));
  }

  /**
   * Continues a multi-part decryption (C_DecryptUpdate).
   *
   * @param part the next part of the encrypted data
   * @return the decrypted data so far available
   * @throws TokenException if C_DecryptUpdate fails
   */
  public byte[] decryptUpdate(byte[] part) throws TokenException {
    return output("C_DecryptUpdate", handle(), part, length(part));
  }

  /**
   * Ends a multi-part decryption (C_DecryptFinal).
   *
   * @return the last decrypted data
   * @throws TokenException if C_DecryptFinal fails
   */
  public byte[] decryptFinal() throws TokenException {
    return output("C_DecryptFinal", handle());
  }

  /**
   * Starts a digest (C_DigestInit).
   *
   * @param mechanism the digest mechanism
   * @throws TokenException if C_DigestInit fails
   */
  public void digestInit(Mechanism mechanism) throws TokenException {
    cryptoki().call("C_DigestInit", handle(),
        Templates.mechanism(mechanism, Templates.parameters(mechanism)));
  }

  /**
   * Continues a digest (C_DigestUpdate).
   *
   * @param part the next part of the data
   * @throws TokenException if C_DigestUpdate fails
   */
  public void digestUpdate(byte[] part) throws TokenException {
    cryptoki().call("C_DigestUpdate", handle(), part, length(part));
  }

  /**
   * Ends a digest (C_DigestFinal).
   *
   * @return the digest
   * @throws TokenException if C_DigestFinal fails
   */
  public byte[] digestFinal() throws TokenException {
    return output("C_DigestFinal", handle());
  }

  /**
   * Starts a signature or MAC (C_SignInit).
   *
   * @param mechanism the mechanism with its parameters
   * @param key the key
   * @throws TokenException if C_SignInit fails
   */
  public void signInit(Mechanism mechanism, Key key) throws TokenException {
    cryptoki().call("C_SignInit", handle(),
        Templates.mechanism(mechanism, Templates.parameters(mechanism)), handleOf(key));
  }

  /**
   * Signs in one part (C_Sign).
   *
   * @param data the data
   * @return the signature
   * @throws TokenException if C_Sign fails
   */
  public byte[] sign(byte[] data) throws TokenException {
    return output("C_Sign", handle(), data, length(data));
  }

  /**
   * Continues a multi-part signature (C_SignUpdate).
   *
   * @param part the next part of the data
   * @throws TokenException if C_SignUpdate fails
   */
  public void signUpdate(byte[] part) throws TokenException {
    cryptoki().call("C_SignUpdate", handle(), part, length(part));
  }

  /**
   * Ends a multi-part signature (C_SignFinal).
   *
   * @return the signature
   * @throws TokenException if C_SignFinal fails
   */
  public byte[] signFinal() throws TokenException {
    return output("C_SignFinal", handle());
  }

  /**
   * Starts a verification (C_VerifyInit).
   *
   * @param mechanism the mechanism with its parameters
   * @param key the key
   * @throws TokenException if C_VerifyInit fails
   */
  public void verifyInit(Mechanism mechanism, Key key) throws TokenException {
    cryptoki().call("C_VerifyInit", handle(),
        Templates.mechanism(mechanism, Templates.parameters(mechanism)), handleOf(key));
  }

  /**
   * Verifies in one part (C_Verify).
   *
   * @param data the data
   * @param signature the signature
   * @throws TokenException if C_Verify fails; CKR_SIGNATURE_INVALID for a wrong signature
   */
  public void verify(byte[] data, byte[] signature) throws TokenException {
    cryptoki().call("C_Verify", handle(), data, length(data), signature, length(signature));
  }

  /**
   * Continues a multi-part verification (C_VerifyUpdate).
   *
   * @param part the next part of the data
   * @throws TokenException if C_VerifyUpdate fails
   */
  public void verifyUpdate(byte[] part) throws TokenException {
    cryptoki().call("C_VerifyUpdate", handle(), part, length(part));
  }

  /**
   * Ends a multi-part verification (C_VerifyFinal).
   *
   * @param signature the signature
   * @throws TokenException if C_VerifyFinal fails; CKR_SIGNATURE_INVALID for a wrong signature
   */
  public void verifyFinal(byte[] signature) throws TokenException {
    cryptoki().call("C_VerifyFinal", handle(), signature, length(signature));
  }

  /**
   * Generates a secret key (C_GenerateKey).
   *
   * @param mechanism the key generation mechanism
   * @param template the attributes of the new key
   * @return the new key read back from the token
   * @throws TokenException if C_GenerateKey fails
   */
  public iaik.pkcs.pkcs11.objects.Object generateKey(Mechanism mechanism,
      iaik.pkcs.pkcs11.objects.Object template) throws TokenException {
    Templates.Template attributes = new Templates.Template(template);
    NativeLongByReference keyHandle = new NativeLongByReference(new NativeLong(0));
    cryptoki().call("C_GenerateKey", handle(),
        Templates.mechanism(mechanism, Templates.parameters(mechanism)), attributes.array,
        attributes.count, keyHandle);
    return read(keyHandle);
  }

  /**
   * Generates a key pair (C_GenerateKeyPair).
   *
   * @param mechanism the key pair generation mechanism
   * @param publicKeyTemplate the attributes of the public key
   * @param privateKeyTemplate the attributes of the private key
   * @return the new keys read back from the token
   * @throws TokenException if C_GenerateKeyPair fails
   */
  public KeyPair generateKeyPair(Mechanism mechanism,
      iaik.pkcs.pkcs11.objects.Object publicKeyTemplate,
      iaik.pkcs.pkcs11.objects.Object privateKeyTemplate) throws TokenException {
    Templates.Template publicAttributes = new Templates.Template(publicKeyTemplate);
    Templates.Template privateAttributes = new Templates.Template(privateKeyTemplate);
    NativeLongByReference publicHandle = new NativeLongByReference(new NativeLong(0));
    NativeLongByReference privateHandle = new NativeLongByReference(new NativeLong(0));
    cryptoki().call("C_GenerateKeyPair", handle(),
        Templates.mechanism(mechanism, Templates.parameters(mechanism)), publicAttributes.array,
        publicAttributes.count, privateAttributes.array, privateAttributes.count, publicHandle,
        privateHandle);
    return new KeyPair((PublicKey) read(publicHandle), (PrivateKey) read(privateHandle));
  }

  /**
   * Derives a key (C_DeriveKey). Parameters with output fields (SSL3 master key and key material
   * derivation) get them filled in afterwards.
   *
   * @param mechanism the derivation mechanism with its parameters
   * @param baseKey the base key
   * @param template the attributes of the new key
   * @return the new key read back from the token; null if the mechanism returns no key in
   *         phKey (CKM_SSL3_KEY_AND_MAC_DERIVE: the keys are in its parameters)
   * @throws TokenException if C_DeriveKey fails
   */
  public Key deriveKey(Mechanism mechanism, Key baseKey,
      iaik.pkcs.pkcs11.objects.Object template) throws TokenException {
    Templates.Template attributes = new Templates.Template(template);
    NativeLongByReference keyHandle = new NativeLongByReference(new NativeLong(0));
    Memory parameters = Templates.parameters(mechanism);
    cryptoki().call("C_DeriveKey", handle(), Templates.mechanism(mechanism, parameters),
        handleOf(baseKey), attributes.array, attributes.count, keyHandle);
    Parameters mechanismParameters = mechanism.getParameters();
    if (mechanismParameters != null) {
      mechanismParameters.readOutput(this);
    }
    return (keyHandle.getValue().longValue() == 0) ? null : (Key) read(keyHandle);
  }

  /**
   * Wraps a key (C_WrapKey).
   *
   * @param mechanism the wrapping mechanism with its parameters
   * @param wrappingKey the key to wrap with
   * @param key the key to wrap
   * @return the wrapped key
   * @throws TokenException if C_WrapKey fails
   */
  public byte[] wrapKey(Mechanism mechanism, Key wrappingKey, Key key) throws TokenException {
    return output("C_WrapKey", handle(),
        Templates.mechanism(mechanism, Templates.parameters(mechanism)), handleOf(wrappingKey),
        handleOf(key));
  }

  /**
   * Unwraps a key (C_UnwrapKey).
   *
   * @param mechanism the unwrapping mechanism with its parameters
   * @param unwrappingKey the key to unwrap with
   * @param wrappedKey the wrapped key
   * @param template the attributes of the new key
   * @return the new key read back from the token
   * @throws TokenException if C_UnwrapKey fails
   */
  public Key unwrapKey(Mechanism mechanism, Key unwrappingKey, byte[] wrappedKey,
      iaik.pkcs.pkcs11.objects.Object template) throws TokenException {
    Templates.Template attributes = new Templates.Template(template);
    NativeLongByReference keyHandle = new NativeLongByReference(new NativeLong(0));
    cryptoki().call("C_UnwrapKey", handle(),
        Templates.mechanism(mechanism, Templates.parameters(mechanism)), handleOf(unwrappingKey),
        wrappedKey, length(wrappedKey), attributes.array, attributes.count, keyHandle);
    return (Key) read(keyHandle);
  }

  /**
   * Mixes seed material into the token's random number generator (C_SeedRandom).
   *
   * @param seed the seed
   * @throws TokenException if C_SeedRandom fails
   */
  public void seedRandom(byte[] seed) throws TokenException {
    cryptoki().call("C_SeedRandom", handle(), seed, length(seed));
  }

  /**
   * Generates random bytes (C_GenerateRandom).
   *
   * @param length the number of bytes
   * @return the random bytes
   * @throws TokenException if C_GenerateRandom fails
   */
  public byte[] generateRandom(int length) throws TokenException {
    byte[] random = new byte[length];
    if (length > 0) {
      cryptoki().call("C_GenerateRandom", handle(), random, Long.valueOf(length));
    }
    return random;
  }

}
