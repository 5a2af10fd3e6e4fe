package iaik.pkcs.pkcs11.provider;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.State;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.IOException;
import java.lang.ref.Cleaner;
import java.lang.ref.WeakReference;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.Properties;
import java.util.Vector;

/**
 * Manages the token of one provider instance: the module, the slot, the sessions and the login.
 * It is configured by these properties (keys in {@link Constants}):
 * <ul>
 * <li>PKCS11_NATIVE_MODULE: the path of the PKCS#11 module (required before the token is used);</li>
 * <li>MODULE_INITIALIZATION_PARAMETERS: the string passed as pReserved to C_Initialize;</li>
 * <li>MULTI_THREAD_INIT: true to initialize the module with CKF_OS_LOCKING_OK;</li>
 * <li>MODULE_ALREADY_INITIALIZED: true to accept CKR_CRYPTOKI_ALREADY_INITIALIZED, when someone
 * else has initialized the module in this process;</li>
 * <li>SLOT_ID: the id of the slot to use; unset, the first slot with a token present;</li>
 * <li>USER_PIN: the user PIN for logins without an explicit PIN;</li>
 * <li>SESSION_POOL_MAX_SIZE: how many idle sessions are kept, for read-only and read/write sessions
 * each (default 32);</li>
 * <li>CHECK_MECHANISM_SUPPORTED: false to let every engine assume that the token has its
 * mechanisms;</li>
 * <li>PKCS11_WRAPPER_PATH and PKCS11_WRAPPER_NATIVE_DEBUG: passed to the wrapper
 * ({@link Module#getInstance(String, String)}, {@link Module#setNativeDebug(boolean)}); the
 * wrapper always encodes text attributes in UTF-8, so USE_UTF8_ENCODING is not read.</li>
 * </ul>
 * The token is reached on first use (getToken, getSession), not at construction. A module is
 * loaded and initialized once per process and module path, and shared by all token managers that
 * use that path.
 */
public class TokenManager extends Configurable {

  /**
   * The default of SESSION_POOL_MAX_SIZE.
   */
  protected static final int DEFAULT_SESSION_POOL_MAX_SIZE = 32;

  /**
   * The initialized modules by module path (String -> Module).
   */
  protected static Hashtable<String, Module> modules = new Hashtable<String, Module>();

  /**
   * The provider this token manager belongs to.
   */
  protected IAIKPkcs11 provider;

  /**
   * The token, null until connected.
   */
  protected Token token;

  /**
   * Whether the token needs a login, null until known.
   */
  protected Boolean loginRequired;

  /**
   * The idle read-only sessions.
   */
  protected Vector<Session> readOnlySessions = new Vector<Session>();

  /**
   * The idle read/write sessions.
   */
  protected Vector<Session> readWriteSessions = new Vector<Session>();

  /**
   * The mechanisms of the token (Long code -> Mechanism), null until read.
   */
  protected Hashtable<Long, Mechanism> tokenMechanisms;

  /**
   * The mechanism infos read so far (Long code -> MechanismInfo).
   */
  protected Hashtable<Long, MechanismInfo> mechanismInfos = new Hashtable<Long, MechanismInfo>();

  /**
   * Weak references to the key stores to notify of changed token objects, of all token managers.
   */
  protected static Vector<WeakReference<TokenKeyStoreSpi>> keyStores =
      new Vector<WeakReference<TokenKeyStoreSpi>>();

  /**
   * Closes kept sessions when their keys are gone.
   */
  protected static final Cleaner cleaner = Cleaner.create();

  /**
   * The sessions kept for the session objects of live keys, with the number of those keys.
   */
  protected IdentityHashMap<Session, int[]> keptSessions = new IdentityHashMap<Session, int[]>();

  /**
   * Creates a token manager. It does not reach the token yet.
   *
   * @param provider The provider this token manager belongs to.
   * @param properties The configuration (see the class description).
   */
  public TokenManager(IAIKPkcs11 provider, Properties properties) {
    this.provider = provider;
    addProperties(properties);
  }

  /**
   * Gets the provider this token manager belongs to.
   *
   * @return The provider.
   */
  public IAIKPkcs11 getProvider() {
    return provider;
  }

  /**
   * Gets the token, loading and initializing the module and selecting the slot on first use.
   *
   * @return The token.
   * @exception TokenException If the module cannot be loaded or initialized, or there is no such
   *              slot or token.
   */
  public synchronized Token getToken() throws TokenException {
    if (token == null) {
      Module module = getModule();
      token = selectSlot(module).getToken();
    }
    return token;
  }

  /**
   * Gets a session: an idle one of the pool, else a new one.
   *
   * @param readWrite true for a read/write session, false for a read-only session.
   * @return The session. Give it back with {@link #disposeSession(Session)}.
   * @exception TokenException If no session can be opened.
   */
  public Session getSession(boolean readWrite) throws TokenException {
    Token token = getToken();
    Vector<Session> pool = readWrite ? readWriteSessions : readOnlySessions;
    synchronized (pool) {
      if (!pool.isEmpty()) {
        return pool.remove(pool.size() - 1);
      }
    }
    return token.openSession(readWrite);
  }

  /**
   * Gives a session back to the pool; if the pool is full or the session is no longer valid, the
   * session is closed. null and kept sessions (see {@link #keepSession(Object, Session)}) are ignored.
   *
   * @param session The session got from {@link #getSession(boolean)}.
   */
  public void disposeSession(Session session) {
    if (session == null || isKept(session)) {
      return;
    }
    boolean readWrite;
    try {
      readWrite = session.getSessionInfo().isRwSession();
    } catch (TokenException ex) {
      closeSession(session);
      return;
    }
    Vector<Session> pool = readWrite ? readWriteSessions : readOnlySessions;
    synchronized (pool) {
      if (pool.contains(session)) {
        return;
      }
      if (pool.size() < getSessionPoolMaxSize()) {
        pool.addElement(session);
        return;
      }
    }
    closeSession(session);
  }

  /**
   * Closes a session instead of giving it back, e.g. because an operation is still active on it.
   * Errors are ignored; null and kept sessions are ignored.
   *
   * @param session The session to close.
   */
  public void closeSession(Session session) {
    if (session == null || isKept(session)) {
      return;
    }
    readOnlySessions.removeElement(session);
    readWriteSessions.removeElement(session);
    try {
      session.closeSession();
    } catch (TokenException ex) {
      // the session is gone anyway
    }
  }

  /**
   * Logs in on the given session (a login is valid for all sessions of the token). An already
   * logged in user is accepted. A user login on a token that needs no login is skipped.
   *
   * @param session The session.
   * @param asSO true to log in as security officer, false as user.
   * @param pin The PIN, or null for the USER_PIN property (user logins).
   * @exception TokenException If the login fails.
   */
  public void login(Session session, boolean asSO, char[] pin) throws TokenException {
    if (!asSO && !isLoginRequired()) {
      return;
    }
    if (pin == null && !asSO) {
      pin = getUserPin();
    }
    try {
      session.login(asSO, pin);
    } catch (PKCS11Exception ex) {
      if (ex.getErrorCode() != PKCS11Constants.CKR_USER_ALREADY_LOGGED_IN) {
        throw ex;
      }
    }
  }

  /**
   * Logs the user in to the token.
   *
   * @param pin The PIN, or null for the USER_PIN property.
   * @exception TokenException If the login fails.
   */
  public void loginUser(char[] pin) throws TokenException {
    Session session = getSession(false);
    try {
      login(session, false, pin);
    } finally {
      disposeSession(session);
    }
  }

  /**
   * Makes sure the session may use private objects: if the token needs a login and the session is
   * not in a user or SO state, the user is logged in with the USER_PIN property (nothing happens
   * without USER_PIN).
   *
   * @param session The session.
   * @param loginManagerHint Unused; callers pass null.
   * @exception IAIKPkcs11Exception If the token fails, e.g. on a wrong PIN.
   */
  public void makeAuthorizedSession(Session session, Object loginManagerHint) {
    if (session == null) {
      return;
    }
    try {
      if (!isLoginRequired()) {
        return;
      }
      State state = session.getSessionInfo().getState();
      if (State.RO_USER_FUNCTIONS.equals(state) || State.RW_USER_FUNCTIONS.equals(state)
          || State.RW_SO_FUNCTIONS.equals(state)) {
        return;
      }
      char[] pin = getUserPin();
      if (pin != null) {
        login(session, false, pin);
      }
    } catch (TokenException ex) {
      throw new IAIKPkcs11Exception("Could not log in to the token: " + ex);
    }
  }

  /**
   * Logs the token out (all its sessions). A token that is not logged in, or not reached yet, is
   * left as it is.
   *
   * @exception IAIKPkcs11Exception If the token fails.
   */
  public void logout() {
    synchronized (this) {
      if (token == null) {
        return;
      }
    }
    Session session = null;
    try {
      session = getSession(false);
      session.logout();
    } catch (PKCS11Exception ex) {
      if (ex.getErrorCode() != PKCS11Constants.CKR_USER_NOT_LOGGED_IN) {
        throw new IAIKPkcs11Exception("Could not log out: " + ex);
      }
    } catch (TokenException ex) {
      throw new IAIKPkcs11Exception("Could not log out: " + ex);
    } finally {
      disposeSession(session);
    }
  }

  /**
   * Tells whether the token has every given mechanism with at least the features of its row of
   * infos. Always true if CHECK_MECHANISM_SUPPORTED is false.
   *
   * @param mechanisms The mechanisms.
   * @param infos For each mechanism the features it needs (each info's set flags), or null.
   * @return true if the token supports all of them.
   * @exception TokenException If the token cannot be asked.
   */
  public boolean isMechanismFeatureSupported(Mechanism[] mechanisms, MechanismInfo[][] infos)
      throws TokenException {
    if (!getBooleanProperty(Constants.CHECK_MECHANISM_SUPPORTED, true) || mechanisms == null) {
      return true;
    }
    for (int i = 0; i < mechanisms.length; i++) {
      if (mechanisms[i] == null) {
        continue;
      }
      MechanismInfo tokenInfo = getMechanismInfo(mechanisms[i].getMechanismCode());
      if (tokenInfo == null) {
        return false;
      }
      MechanismInfo[] required = (infos != null && i < infos.length) ? infos[i] : null;
      if (required != null) {
        for (int j = 0; j < required.length; j++) {
          if (required[j] != null && !tokenInfo.supports(required[j])) {
            return false;
          }
        }
      }
    }
    return true;
  }

  /**
   * Keeps a session open as long as the given key lives, because the key's session object lives
   * only as long as the session that made it. The session leaves the pool for good and is closed
   * when the last key it was kept for is gone.
   *
   * @param key The key whose object is a session object of the session.
   * @param session The session that made the object.
   */
  public void keepSession(Object key, final Session session) {
    synchronized (keptSessions) {
      int[] keys = keptSessions.get(session);
      if (keys == null) {
        keys = new int[1];
        keptSessions.put(session, keys);
      }
      keys[0]++;
    }
    readOnlySessions.removeElement(session);
    readWriteSessions.removeElement(session);
    cleaner.register(key, new Runnable() {
      public void run() {
        releaseKeptSession(session);
      }
    });
  }

  /**
   * Registers a key store of this token, to be notified by {@link #notifyKeyStores()}. The key
   * store is held weakly.
   *
   * @param keyStore The key store.
   */
  public void registerKeyStore(TokenKeyStoreSpi keyStore) {
    synchronized (keyStores) {
      for (int i = 0; i < keyStores.size(); i++) {
        if (keyStores.elementAt(i).get() == keyStore) {
          return;
        }
      }
      keyStores.addElement(new WeakReference<TokenKeyStoreSpi>(keyStore));
    }
  }

  /**
   * Tells the registered key stores of this token, of any token manager, that objects on the
   * token have changed, so that they reload.
   */
  public void notifyKeyStores() {
    Vector<TokenKeyStoreSpi> current = new Vector<TokenKeyStoreSpi>();
    synchronized (keyStores) {
      for (int i = keyStores.size() - 1; i >= 0; i--) {
        TokenKeyStoreSpi keyStore = keyStores.elementAt(i).get();
        if (keyStore == null) {
          keyStores.removeElementAt(i);
        } else if (keyStore.getTokenManager() == this
            || (token != null && token.equals(keyStore.getTokenManager().token))) {
          current.addElement(keyStore);
        }
      }
    }
    for (int i = 0; i < current.size(); i++) {
      current.elementAt(i).tokenObjectsChanged();
    }
  }

  /***************************************************************************
   * The next methods are rather internal.
   **************************************************************************/

  /**
   * Tells whether a session is kept for the session objects of live keys.
   *
   * @param session The session.
   * @return true if it is kept.
   */
  protected boolean isKept(Session session) {
    synchronized (keptSessions) {
      return keptSessions.containsKey(session);
    }
  }

  /**
   * Closes a kept session when the last key it was kept for is gone.
   *
   * @param session The kept session.
   */
  protected void releaseKeptSession(Session session) {
    synchronized (keptSessions) {
      int[] keys = keptSessions.get(session);
      if (keys == null || --keys[0] > 0) {
        return;
      }
      keptSessions.remove(session);
    }
    closeSession(session);
  }

  /**
   * Gets the module of the PKCS11_NATIVE_MODULE property, loading and initializing it if no token
   * manager has done so yet.
   *
   * @return The initialized module.
   * @exception TokenException If the module is not configured, cannot be loaded or initialized.
   */
  protected Module getModule() throws TokenException {
    String modulePath = getStringProperty(Constants.PKCS11_NATIVE_MODULE);
    if (modulePath == null) {
      throw new TokenException("No PKCS#11 module configured (property "
          + Constants.PKCS11_NATIVE_MODULE + ").");
    }
    synchronized (modules) {
      Module module = modules.get(modulePath);
      if (module != null) {
        return module;
      }
      if (getStringProperty(Constants.PKCS11_WRAPPER_NATIVE_DEBUG) != null) {
        Module.setNativeDebug(getBooleanProperty(Constants.PKCS11_WRAPPER_NATIVE_DEBUG, false));
      }
      try {
        module = Module.getInstance(modulePath, getStringProperty(Constants.PKCS11_WRAPPER_PATH));
      } catch (IOException ex) {
        throw new TokenException("Could not load the PKCS#11 module " + modulePath + ": " + ex, ex);
      }
      try {
        module.initialize(getStringProperty(Constants.MODULE_INITIALIZATION_PARAMETERS),
            getBooleanProperty(Constants.MULTI_THREAD_INIT, true));
      } catch (PKCS11Exception ex) {
        if (ex.getErrorCode() != PKCS11Constants.CKR_CRYPTOKI_ALREADY_INITIALIZED
            || !getBooleanProperty(Constants.MODULE_ALREADY_INITIALIZED, false)) {
          throw ex;
        }
      }
      modules.put(modulePath, module);
      return module;
    }
  }

  /**
   * Selects the slot of the SLOT_ID property, else the first slot with a token present.
   *
   * @param module The module.
   * @return The slot.
   * @exception TokenException If there is no such slot with a token.
   */
  protected Slot selectSlot(Module module) throws TokenException {
    Slot[] slots = module.getSlotList(true);
    String slotId = getStringProperty(Constants.SLOT_ID);
    if (slotId == null) {
      if (slots == null || slots.length == 0) {
        throw new TokenException("No slot with a token present.");
      }
      return slots[0];
    }
    long id;
    try {
      id = Long.parseLong(slotId);
    } catch (NumberFormatException ex) {
      throw new TokenException("Invalid " + Constants.SLOT_ID + ": " + slotId);
    }
    for (int i = 0; slots != null && i < slots.length; i++) {
      if (slots[i].getSlotID() == id) {
        return slots[i];
      }
    }
    throw new TokenException("No slot with id " + id + " and a token present.");
  }

  /**
   * Tells whether the token needs a login (CKF_LOGIN_REQUIRED), read once.
   *
   * @return true if the token needs a login.
   * @exception TokenException If the token cannot be asked.
   */
  protected boolean isLoginRequired() throws TokenException {
    if (loginRequired == null) {
      loginRequired = Boolean.valueOf(getToken().getTokenInfo().isLoginRequired());
    }
    return loginRequired.booleanValue();
  }

  /**
   * Gets the token's info of a mechanism, read once.
   *
   * @param code The mechanism code.
   * @return The token's info, or null if the token does not have the mechanism.
   * @exception TokenException If the token cannot be asked.
   */
  protected MechanismInfo getMechanismInfo(long code) throws TokenException {
    Token token = getToken();
    synchronized (mechanismInfos) {
      if (tokenMechanisms == null) {
        Hashtable<Long, Mechanism> table = new Hashtable<Long, Mechanism>();
        Mechanism[] list = token.getMechanismList();
        for (int i = 0; list != null && i < list.length; i++) {
          table.put(Long.valueOf(list[i].getMechanismCode()), list[i]);
        }
        tokenMechanisms = table;
      }
      Long key = Long.valueOf(code);
      Mechanism mechanism = tokenMechanisms.get(key);
      if (mechanism == null) {
        return null;
      }
      MechanismInfo info = mechanismInfos.get(key);
      if (info == null) {
        info = token.getMechanismInfo(mechanism);
        mechanismInfos.put(key, info);
      }
      return info;
    }
  }

  /**
   * Gets the USER_PIN property.
   *
   * @return The user PIN, or null if it is not set.
   */
  protected char[] getUserPin() {
    String pin = properties.getProperty(Constants.USER_PIN);
    return (pin != null && pin.length() > 0) ? pin.toCharArray() : null;
  }

  /**
   * Gets the SESSION_POOL_MAX_SIZE property.
   *
   * @return The maximum number of idle sessions per pool.
   */
  protected int getSessionPoolMaxSize() {
    String value = getStringProperty(Constants.SESSION_POOL_MAX_SIZE);
    if (value == null) {
      return DEFAULT_SESSION_POOL_MAX_SIZE;
    }
    try {
      return Integer.parseInt(value);
    } catch (NumberFormatException ex) {
      return DEFAULT_SESSION_POOL_MAX_SIZE;
    }
  }

  /**
   * Gets a property, trimmed; null if unset or empty.
   *
   * @param key The property key.
   * @return The value, or null.
   */
  protected String getStringProperty(String key) {
    return IAIKPkcs11.getTrimmed(properties, key);
  }

  /**
   * Gets a boolean property.
   *
   * @param key The property key.
   * @param defaultValue The value if the property is unset.
   * @return The value.
   */
  protected boolean getBooleanProperty(String key, boolean defaultValue) {
    String value = getStringProperty(key);
    return (value != null) ? Boolean.valueOf(value).booleanValue() : defaultValue;
  }

}
