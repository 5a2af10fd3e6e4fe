package iaik.pkcs.pkcs11.provider;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.Attribute;
import iaik.pkcs.pkcs11.objects.BooleanAttribute;
import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;
import iaik.pkcs.pkcs11.objects.CharArrayAttribute;
import iaik.pkcs.pkcs11.objects.GenericTemplate;
import iaik.pkcs.pkcs11.objects.Storage;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;
import iaik.pkcs.pkcs11.provider.keyfactories.PKCS11KeySpec;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key;
import iaik.pkcs.pkcs11.wrapper.Functions;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Integer;

/**
 * The key store SPI over the keys (secret, private and public keys) and X.509
 * certificates of a PKCS#11 token. The alias of an entry is the label of its
 * token object, or its ID in hex if it has no label. A private key entry has
 * the certificate with the same ID as its chain.
 *
 * <p>Entries set or deleted through this SPI are kept in memory until
 * {@link TokenKeyStore#updateKeystore()} (or <code>store</code>) writes them to
 * the token as token objects.</p>
 */
public class TokenKeyStoreSpi extends KeyStoreSpi {

  /**
   * The token manager of the token this key store shows.
   */
  protected TokenManager tokenManager;

  /**
   * Whether protected (private) keys are read only when first asked for.
   */
  protected boolean readProtectedKeyOnDemand;

  /**
   * The entries as read from the token, alias -> Entry.
   */
  protected Hashtable<String, Entry> entries = new Hashtable<String, Entry>();

  /**
   * The entries set or deleted since the last update, alias -> Entry; an empty
   * entry marks a deleted alias.
   */
  protected Hashtable<String, Entry> pending = new Hashtable<String, Entry>();

  /**
   * The password for the user login, null for the USER_PIN of the token manager.
   */
  protected char[] password;

  /**
   * Whether the entries are read; cleared when the token objects changed.
   */
  protected volatile boolean loaded;

  /**
   * Whether the last reading was done with the user logged in.
   */
  protected boolean protectedKeysRead;

  /**
   * Whether loading may log the user in; cleared by {@link #logout()}.
   */
  protected boolean loginOnLoad = true;

  /**
   * Creates a key store SPI for the token of the current provider instance.
   */
  public TokenKeyStoreSpi() {
    this(IAIKPkcs11.getCurrentProviderInstance().getTokenManager());
  }

  /**
   * Creates a key store SPI for the token of the given token manager.
   *
   * @param tokenManager The token manager of the token.
   */
  public TokenKeyStoreSpi(TokenManager tokenManager) {
    if (tokenManager == null) {
      throw new NullPointerException("Argument \"tokenManager\" must not be null.");
    }
    this.tokenManager = tokenManager;
    tokenManager.registerKeyStore(this);
  }

  /**
   * Returns the token manager of the token this key store shows.
   *
   * @return The token manager.
   */
  public TokenManager getTokenManager() {
    return tokenManager;
  }

  /**
   * Returns whether protected keys are read only when first asked for
   * ({@link #engineGetKey(String, char[])}), and not at load.
   *
   * @return true if protected keys are read on demand.
   */
  public boolean isReadProtectedKeyOnDemand() {
    return readProtectedKeyOnDemand;
  }

  /**
   * Sets whether protected keys are read only when first asked for.
   *
   * @param readProtectedKeyOnDemand true to read protected keys on demand.
   */
  public void setReadProtectedKeyOnDemand(boolean readProtectedKeyOnDemand) {
    this.readProtectedKeyOnDemand = readProtectedKeyOnDemand;
  }

  /**
   * Called by the token manager when objects on the token changed. The entries
   * are read again on the next use of this key store.
   */
  public void tokenObjectsChanged() {
    loaded = false;
  }

  /**
   * Logs the user out of the token. Protected keys are read again (after a
   * login) only when asked for.
   */
  public synchronized void logout() {
    tokenManager.logout();
    loginOnLoad = false;
    protectedKeysRead = false;
    loaded = false;
  }

  /**
   * Resets the key store; the entries are read from the token on first use.
   * Entries set or deleted and not yet written to the token are dropped.
   *
   * @param stream Ignored; the entries are on the token.
   * @param password The user PIN for the login, or null for the USER_PIN
   *                 property of the token manager.
   */
  public synchronized void engineLoad(InputStream stream, char[] password) {
    this.password = (password != null) ? password.clone() : null;
    entries = new Hashtable<String, Entry>();
    pending = new Hashtable<String, Entry>();
    loginOnLoad = true;
    protectedKeysRead = false;
    loaded = false;
  }

  /**
   * Reads the entries from the token. The user is logged in first unless
   * protected keys are read on demand (see
   * {@link #isReadProtectedKeyOnDemand()} and the token manager property
   * LOGIN_KEYSTORE_SESSION_ON_DEMAND). Calls {@link #onLoadComplete()} at the end.
   */
  protected void loadTokenObjects() {
    boolean onDemand = readProtectedKeyOnDemand || !loginOnLoad ||
        Boolean.valueOf(tokenManager.getProperties().getProperty(Constants.LOGIN_KEYSTORE_SESSION_ON_DEMAND))
            .booleanValue();
    try {
      readTokenObjects(protectedKeysRead || !onDemand, password);
    } catch (TokenException ex) {
      throw new IAIKPkcs11Exception("Could not read the objects of the token: " + ex.toString());
    }
  }

  /**
   * Hook called after the entries were read from the token; empty in this class.
   */
  protected void onLoadComplete() {
  }

  /**
   * Reads the keys and X.509 certificates of the token and makes them the
   * entries read from the token.
   *
   * @param login Whether to log the user in first.
   * @param pin The PIN; if null (USER_PIN property), a failed login is ignored
   *            and only the public objects are read.
   */
  private void readTokenObjects(boolean login, char[] pin) throws TokenException {
    Vector<iaik.pkcs.pkcs11.objects.Object> privateKeys = new Vector<iaik.pkcs.pkcs11.objects.Object>();
    Vector<iaik.pkcs.pkcs11.objects.Object> otherKeys = new Vector<iaik.pkcs.pkcs11.objects.Object>();
    Vector<iaik.pkcs.pkcs11.objects.Object> publicKeys = new Vector<iaik.pkcs.pkcs11.objects.Object>();
    Vector<iaik.pkcs.pkcs11.objects.Object> certificates = new Vector<iaik.pkcs.pkcs11.objects.Object>();
    boolean done = false;
    // set first, so that a change notified during reading causes another reading
    loaded = true;
    protectedKeysRead = false;
    try {
      Session session = tokenManager.getSession(false);
      try {
        if (login) {
          try {
            tokenManager.login(session, false, pin);
            protectedKeysRead = true;
          } catch (TokenException ex) {
            if (pin != null) {
              throw ex;
            }
          }
        }
        session.findObjectsInit(null);
        try {
          iaik.pkcs.pkcs11.objects.Object[] found;
          while ((found = session.findObjects(32)).length > 0) {
            for (int i = 0; i < found.length; i++) {
              if (found[i] instanceof iaik.pkcs.pkcs11.objects.PrivateKey) {
                privateKeys.addElement(found[i]);
              } else if (found[i] instanceof iaik.pkcs.pkcs11.objects.PublicKey) {
                publicKeys.addElement(found[i]);
              } else if (found[i] instanceof iaik.pkcs.pkcs11.objects.Key) {
                otherKeys.addElement(found[i]);
              } else if (found[i] instanceof X509PublicKeyCertificate) {
                certificates.addElement(found[i]);
              }
            }
          }
        } finally {
          session.findObjectsFinal();
        }
      } finally {
        tokenManager.disposeSession(session);
      }

      CertificateFactory certificateFactory = getCertificateFactory();
      Hashtable<String, Entry> newEntries = new Hashtable<String, Entry>();
      // a private key takes the certificate and the public key with its ID
      for (int i = 0; i < privateKeys.size(); i++) {
        Entry entry = new Entry();
        entry.keyObject = (iaik.pkcs.pkcs11.objects.Key) privateKeys.elementAt(i);
        byte[] id = getId(entry.keyObject);
        entry.publicKeyObject = (iaik.pkcs.pkcs11.objects.PublicKey) removeById(publicKeys, id);
        entry.certificateObject = (X509PublicKeyCertificate) removeById(certificates, id);
        Certificate certificate = parse(certificateFactory, entry.certificateObject);
        if (certificate != null) {
          entry.chain = new Certificate[] { certificate };
        }
        addEntry(newEntries, entry.keyObject, entry);
      }
      otherKeys.addAll(publicKeys);
      for (int i = 0; i < otherKeys.size(); i++) {
        Entry entry = new Entry();
        entry.keyObject = (iaik.pkcs.pkcs11.objects.Key) otherKeys.elementAt(i);
        addEntry(newEntries, entry.keyObject, entry);
      }
      for (int i = 0; i < certificates.size(); i++) {
        Entry entry = new Entry();
        entry.certificateObject = (X509PublicKeyCertificate) certificates.elementAt(i);
        Certificate certificate = parse(certificateFactory, entry.certificateObject);
        if (certificate != null) {
          entry.chain = new Certificate[] { certificate };
          addEntry(newEntries, entry.certificateObject, entry);
        }
      }
      entries = newEntries;
      done = true;
    } finally {
      if (!done) {
        loaded = false;
      }
    }
    onLoadComplete();
  }

  /**
   * Returns the X.509 certificate factory: the one of the KEY_STORE_SUPPORT_PROVIDER
   * if that property is set, else the default one.
   */
  private CertificateFactory getCertificateFactory() {
    String providerName = tokenManager.getProperties().getProperty(Constants.KEY_STORE_SUPPORT_PROVIDER);
    try {
      return (providerName != null && providerName.length() > 0)
          ? CertificateFactory.getInstance("X.509", providerName)
          : CertificateFactory.getInstance("X.509");
    } catch (GeneralSecurityException ex) {
      throw new IAIKPkcs11Exception("No X.509 certificate factory: " + ex.toString());
    }
  }

  /**
   * Parses the value of the given certificate object; null if there is none or
   * it cannot be parsed.
   */
  private static Certificate parse(CertificateFactory factory, X509PublicKeyCertificate object) {
    if (object == null || !object.getValue().isPresent()) {
      return null;
    }
    try {
      return factory.generateCertificate(new ByteArrayInputStream(object.getValue().getByteArrayValue()));
    } catch (GeneralSecurityException ex) {
      return null;
    }
  }

  /**
   * Adds the entry under the alias of the given object, unless an entry already
   * has that alias.
   */
  private static void addEntry(Hashtable<String, Entry> entries, Storage object, Entry entry) {
    String alias = null;
    CharArrayAttribute label = object.getLabel();
    if (label.isPresent() && label.getCharArrayValue() != null && label.getCharArrayValue().length > 0) {
      alias = new String(label.getCharArrayValue());
    } else if (getId(object) != null) {
      alias = Functions.toHexString(getId(object));
    }
    if (alias != null && !entries.containsKey(alias)) {
      entries.put(alias, entry);
    }
  }

  /**
   * Returns the CKA_ID of a key or certificate object, or null if it has none.
   */
  private static byte[] getId(iaik.pkcs.pkcs11.objects.Object object) {
    ByteArrayAttribute id = null;
    if (object instanceof iaik.pkcs.pkcs11.objects.Key) {
      id = ((iaik.pkcs.pkcs11.objects.Key) object).getId();
    } else if (object instanceof X509PublicKeyCertificate) {
      id = ((X509PublicKeyCertificate) object).getId();
    }
    byte[] value = (id != null && id.isPresent()) ? id.getByteArrayValue() : null;
    return (value != null && value.length > 0) ? value : null;
  }

  /**
   * Removes and returns the first object with the given ID from the vector.
   */
  private static iaik.pkcs.pkcs11.objects.Object removeById(Vector<iaik.pkcs.pkcs11.objects.Object> objects,
      byte[] id) {
    if (id != null) {
      for (int i = 0; i < objects.size(); i++) {
        iaik.pkcs.pkcs11.objects.Object object = objects.elementAt(i);
        if (Arrays.equals(id, getId(object))) {
          objects.removeElementAt(i);
          return object;
        }
      }
    }
    return null;
  }

  /**
   * Reads the token if it was not read since the last load or change.
   */
  private void ensureLoaded() {
    if (!loaded) {
      loadTokenObjects();
    }
  }

  /**
   * Returns the entry of the alias, set or deleted entries included; null if
   * there is none.
   */
  private Entry getEntry(String alias) {
    ensureLoaded();
    Entry entry = pending.get(alias);
    if (entry == null) {
      entry = entries.get(alias);
    }
    return (entry == null || entry.isDeleted()) ? null : entry;
  }

  /**
   * Returns the key of the alias. If it is not found and the protected keys are
   * not read yet, the user is logged in (with the given password, or the one of
   * the load, or the USER_PIN property) and the token is read again.
   *
   * @see java.security.KeyStoreSpi#engineGetKey(String, char[])
   */
  public synchronized Key engineGetKey(String alias, char[] password)
      throws NoSuchAlgorithmException, UnrecoverableKeyException {
    Entry entry = getEntry(alias);
    if ((entry == null || !entry.isKeyEntry()) && !protectedKeysRead) {
      char[] pin = (password != null) ? password : this.password;
      try {
        readTokenObjects(true, pin);
      } catch (TokenException ex) {
        UnrecoverableKeyException exception = new UnrecoverableKeyException("Login failed: " + ex.toString());
        exception.initCause(ex);
        throw exception;
      }
      if (protectedKeysRead && password != null) {
        this.password = password.clone();
      }
      entry = getEntry(alias);
    }
    if (entry == null || !entry.isKeyEntry()) {
      return null;
    }
    if (entry.key == null) {
      entry.key = IAIKPKCS11Key.create(tokenManager, entry.keyObject);
    }
    return entry.key;
  }

  /**
   * @see java.security.KeyStoreSpi#engineGetCertificateChain(String)
   */
  public synchronized Certificate[] engineGetCertificateChain(String alias) {
    Entry entry = getEntry(alias);
    return (entry != null && entry.isKeyEntry() && entry.chain != null)
        ? entry.chain.clone() : null;
  }

  /**
   * @see java.security.KeyStoreSpi#engineGetCertificate(String)
   */
  public synchronized Certificate engineGetCertificate(String alias) {
    Entry entry = getEntry(alias);
    return (entry != null && entry.chain != null) ? entry.chain[0] : null;
  }

  /**
   * Returns the date the entry was read from the token or set.
   *
   * @see java.security.KeyStoreSpi#engineGetCreationDate(String)
   */
  public synchronized Date engineGetCreationDate(String alias) {
    Entry entry = getEntry(alias);
    return (entry != null) ? new Date(entry.date.getTime()) : null;
  }

  /**
   * Sets a key entry in memory; {@link TokenKeyStore#updateKeystore()} writes it
   * to the token. The password is not used: the token protects its keys by the
   * user login.
   *
   * @see java.security.KeyStoreSpi#engineSetKeyEntry(String, Key, char[], Certificate[])
   */
  public synchronized void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
      throws KeyStoreException {
    if (key == null) {
      throw new KeyStoreException("The key must not be null.");
    }
    Entry entry = new Entry();
    entry.key = key;
    if (key instanceof PrivateKey) {
      if (chain == null || chain.length == 0 || !(chain[0] instanceof X509Certificate)) {
        throw new KeyStoreException("A private key needs a chain of X.509 certificates.");
      }
      entry.chain = chain.clone();
    }
    if (key instanceof IAIKPKCS11Key) {
      entry.keyObject = ((IAIKPKCS11Key) key).getKeyObject();
    }
    ensureLoaded();
    pending.put(alias, entry);
  }

  /**
   * Not supported: the token takes keys, not encoded (protected) keys.
   *
   * @see java.security.KeyStoreSpi#engineSetKeyEntry(String, byte[], Certificate[])
   */
  public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
    throw new KeyStoreException("Setting an encoded key is not supported; set the key itself.");
  }

  /**
   * Sets a certificate entry in memory; {@link TokenKeyStore#updateKeystore()}
   * writes it to the token.
   *
   * @see java.security.KeyStoreSpi#engineSetCertificateEntry(String, Certificate)
   */
  public synchronized void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
    if (!(cert instanceof X509Certificate)) {
      throw new KeyStoreException("Only X.509 certificates are supported.");
    }
    Entry old = getEntry(alias);
    if (old != null && old.isKeyEntry()) {
      throw new KeyStoreException("The alias " + alias + " belongs to a key entry.");
    }
    Entry entry = new Entry();
    entry.chain = new Certificate[] { cert };
    pending.put(alias, entry);
  }

  /**
   * Deletes the entry in memory; {@link TokenKeyStore#updateKeystore()} removes
   * its objects from the token.
   *
   * @see java.security.KeyStoreSpi#engineDeleteEntry(String)
   */
  public synchronized void engineDeleteEntry(String alias) throws KeyStoreException {
    ensureLoaded();
    pending.put(alias, new Entry());
  }

  /**
   * @see java.security.KeyStoreSpi#engineAliases()
   */
  public synchronized Enumeration<String> engineAliases() {
    ensureLoaded();
    Vector<String> aliases = new Vector<String>();
    for (Enumeration<String> e = entries.keys(); e.hasMoreElements();) {
      String alias = e.nextElement();
      if (!pending.containsKey(alias)) {
        aliases.addElement(alias);
      }
    }
    for (Enumeration<String> e = pending.keys(); e.hasMoreElements();) {
      String alias = e.nextElement();
      if (!pending.get(alias).isDeleted()) {
        aliases.addElement(alias);
      }
    }
    return aliases.elements();
  }

  /**
   * @see java.security.KeyStoreSpi#engineContainsAlias(String)
   */
  public synchronized boolean engineContainsAlias(String alias) {
    return getEntry(alias) != null;
  }

  /**
   * @see java.security.KeyStoreSpi#engineSize()
   */
  public synchronized int engineSize() {
    int size = 0;
    for (Enumeration<String> e = engineAliases(); e.hasMoreElements(); e.nextElement()) {
      size++;
    }
    return size;
  }

  /**
   * @see java.security.KeyStoreSpi#engineIsKeyEntry(String)
   */
  public synchronized boolean engineIsKeyEntry(String alias) {
    Entry entry = getEntry(alias);
    return entry != null && entry.isKeyEntry();
  }

  /**
   * @see java.security.KeyStoreSpi#engineIsCertificateEntry(String)
   */
  public synchronized boolean engineIsCertificateEntry(String alias) {
    Entry entry = getEntry(alias);
    return entry != null && !entry.isKeyEntry();
  }

  /**
   * @see java.security.KeyStoreSpi#engineGetCertificateAlias(Certificate)
   */
  public synchronized String engineGetCertificateAlias(Certificate cert) {
    for (Enumeration<String> e = engineAliases(); e.hasMoreElements();) {
      String alias = e.nextElement();
      if (cert != null && cert.equals(engineGetCertificate(alias))) {
        return alias;
      }
    }
    return null;
  }

  /**
   * Writes the set and deleted entries to the token, as
   * {@link TokenKeyStore#updateKeystore()} does. The stream and the password are
   * not used.
   *
   * @see java.security.KeyStoreSpi#engineStore(OutputStream, char[])
   */
  public synchronized void engineStore(OutputStream stream, char[] password) throws IOException {
    try {
      prepareUpdate();
      flushEntries();
      commitUpdate();
    } catch (TokenException ex) {
      IOException exception = new IOException("Could not update the token: " + ex.toString());
      exception.initCause(ex);
      throw exception;
    }
  }

  /**
   * Prepares writing the entries: reads the token with the user logged in, so
   * that replaced and deleted entries are found.
   *
   * @throws TokenException If reading the token fails.
   */
  public synchronized void prepareUpdate() throws TokenException {
    if (!loaded || !protectedKeysRead) {
      readTokenObjects(true, password);
    }
  }

  /**
   * Writes the entries set since the last update to the token as token objects
   * and destroys the objects of replaced and deleted entries.
   *
   * @throws TokenException If an object cannot be written or destroyed.
   */
  public synchronized void flushEntries() throws TokenException {
    // keys of this token set as entries stay (relabelled or copied): never destroyed
    Hashtable<Long, Entry> kept = new Hashtable<Long, Entry>();
    for (Enumeration<Entry> e = pending.elements(); e.hasMoreElements();) {
      Entry entry = e.nextElement();
      if (entry.keyObject != null && isOwnKey((IAIKPKCS11Key) entry.key)) {
        kept.put(Long.valueOf(entry.keyObject.getObjectHandle()), entry);
      }
    }
    Session session = tokenManager.getSession(true);
    try {
      tokenManager.login(session, false, password);
      Vector<String> aliases = new Vector<String>(pending.keySet());
      for (int i = 0; i < aliases.size(); i++) {
        String alias = aliases.elementAt(i);
        Entry entry = pending.get(alias);
        if (!entry.isDeleted()) {
          writeEntry(session, alias, entry);
        }
        Entry old = entries.get(alias);
        if (old != null) {
          if (destroy(session, old.keyObject, kept)) {
            destroy(session, old.publicKeyObject, kept);
          }
          destroy(session, old.certificateObject, kept);
        }
        pending.remove(alias);
      }
    } finally {
      // the token changed: read it again on the next use
      loaded = false;
      tokenManager.disposeSession(session);
    }
  }

  /**
   * Ends an update: lets this and the other key stores of the token read it again.
   */
  public synchronized void commitUpdate() {
    loaded = false;
    tokenManager.notifyKeyStores();
  }

  /**
   * Writes the key and certificate of the entry as token objects.
   */
  private void writeEntry(Session session, String alias, Entry entry) throws TokenException {
    byte[] id = null;
    if (entry.isKeyEntry()) {
      id = writeKey(session, alias, entry);
    }
    if (entry.chain != null) {
      X509Certificate certificate = (X509Certificate) entry.chain[0];
      if (id == null) {
        id = makeId(certificate.getPublicKey().getEncoded());
      }
      X509PublicKeyCertificate object = new X509PublicKeyCertificate();
      object.getToken().setBooleanValue(Boolean.TRUE);
      object.getPrivate().setBooleanValue(Boolean.FALSE);
      object.getLabel().setCharArrayValue(alias.toCharArray());
      object.getId().setByteArrayValue(id);
      object.getSubject().setByteArrayValue(certificate.getSubjectX500Principal().getEncoded());
      object.getIssuer().setByteArrayValue(certificate.getIssuerX500Principal().getEncoded());
      try {
        object.getSerialNumber().setByteArrayValue(new ASN1Integer(certificate.getSerialNumber()).getEncoded());
        object.getValue().setByteArrayValue(certificate.getEncoded());
      } catch (GeneralSecurityException | IOException ex) {
        throw new TokenException("The certificate of entry " + alias + " cannot be encoded: " + ex.toString(), ex);
      }
      session.createObject(object);
    }
  }

  /**
   * Writes the key of the entry as token object: a token key of this token is
   * relabelled (or copied if it is a session object), any other key is created
   * through the provider's key factory of its algorithm.
   *
   * @return The ID of the key on the token.
   */
  private byte[] writeKey(Session session, String alias, Entry entry) throws TokenException {
    Key key = entry.key;
    byte[] id = (entry.chain != null)
        ? makeId(entry.chain[0].getPublicKey().getEncoded()) : makeId(alias.getBytes(StandardCharsets.UTF_8));
    if (key instanceof IAIKPKCS11Key && isOwnKey((IAIKPKCS11Key) key)) {
      iaik.pkcs.pkcs11.objects.Key keyObject = ((IAIKPKCS11Key) key).getKeyObject();
      byte[] keyId = getId(keyObject);
      if (Boolean.TRUE.equals(keyObject.getToken().getBooleanValue())) {
        session.setAttributeValues(keyObject, template(null, alias, (keyId == null) ? id : null));
      } else {
        session.copyObject(keyObject, template(Boolean.TRUE, alias, (keyId == null) ? id : null));
      }
      return (keyId != null) ? keyId : id;
    }

    byte[] encoded = key.getEncoded();
    if (encoded == null) {
      throw new TokenException("The key of entry " + alias + " cannot be put on this token.");
    }
    String algorithm = key.getAlgorithm();
    GenericTemplate template = template(Boolean.TRUE, alias, id);
    IAIKPkcs11 provider = tokenManager.getProvider();
    try {
      if (key instanceof SecretKey) {
        javax.crypto.SecretKeyFactory.getInstance(algorithm, provider)
            .generateSecret(keySpec(new SecretKeySpec(encoded, algorithm), template));
      } else if (key instanceof PrivateKey) {
        KeyFactory.getInstance(algorithm, provider)
            .generatePrivate(keySpec(new PKCS8EncodedKeySpec(encoded), template));
      } else {
        KeyFactory.getInstance(algorithm, provider)
            .generatePublic(keySpec(new X509EncodedKeySpec(encoded), template));
      }
    } catch (GeneralSecurityException ex) {
      throw new TokenException("The key of entry " + alias + " could not be created on the token: " + ex.toString(),
          ex);
    }
    return id;
  }

  /**
   * Returns whether the key is a key of this key store's token.
   */
  private boolean isOwnKey(IAIKPKCS11Key key) throws TokenException {
    TokenManager other = key.getTokenManager();
    return other == tokenManager || (other != null && other.getToken().equals(tokenManager.getToken()));
  }

  /**
   * Returns a key spec for the provider's key factories: read/write user session,
   * with the given template.
   */
  private PKCS11KeySpec keySpec(KeySpec keySpec, GenericTemplate template) {
    PKCS11KeySpec spec = new PKCS11KeySpec(keySpec, tokenManager, template, true, true);
    if (password != null) {
      spec.setPin(password);
    }
    return spec;
  }

  /**
   * Returns a template with the given token flag (if not null), label and ID (if
   * not null).
   */
  private static GenericTemplate template(Boolean token, String label, byte[] id) {
    GenericTemplate template = new GenericTemplate();
    if (token != null) {
      BooleanAttribute tokenAttribute = new BooleanAttribute(Attribute.TOKEN);
      tokenAttribute.setBooleanValue(token);
      template.addAttribute(tokenAttribute);
    }
    CharArrayAttribute labelAttribute = new CharArrayAttribute(Attribute.LABEL);
    labelAttribute.setCharArrayValue(label.toCharArray());
    template.addAttribute(labelAttribute);
    if (id != null) {
      ByteArrayAttribute idAttribute = new ByteArrayAttribute(Attribute.ID);
      idAttribute.setByteArrayValue(id);
      template.addAttribute(idAttribute);
    }
    return template;
  }

  /**
   * Destroys the object unless it is null or kept.
   *
   * @return true if the object was destroyed.
   */
  private static boolean destroy(Session session, iaik.pkcs.pkcs11.objects.Object object, Hashtable<Long, Entry> kept)
      throws TokenException {
    if (object == null || kept.containsKey(Long.valueOf(object.getObjectHandle()))) {
      return false;
    }
    session.destroyObject(object);
    return true;
  }

  /**
   * Returns a new ID: the SHA-1 hash of the given data.
   */
  private static byte[] makeId(byte[] data) {
    try {
      return MessageDigest.getInstance("SHA-1").digest(data);
    } catch (NoSuchAlgorithmException ex) {
      throw new IAIKPkcs11Exception("SHA-1 not available: " + ex.toString());
    }
  }

  /**
   * An entry of the key store: a key (with the chain of a private key) or a
   * certificate, with its token objects. An entry with neither marks a deleted
   * alias.
   */
  static class Entry {

    /** The key; for token entries created from the key object when first asked for. */
    Key key;

    /** The key object on the token, or null. */
    iaik.pkcs.pkcs11.objects.Key keyObject;

    /** The public key object with the ID of a private key, or null. */
    iaik.pkcs.pkcs11.objects.PublicKey publicKeyObject;

    /** The chain of a private key, or the certificate of a certificate entry. */
    Certificate[] chain;

    /** The certificate object on the token, or null. */
    X509PublicKeyCertificate certificateObject;

    /** When the entry was read or set. */
    Date date = new Date();

    boolean isKeyEntry() {
      return key != null || keyObject != null;
    }

    boolean isDeleted() {
      return !isKeyEntry() && chain == null;
    }
  }
}
