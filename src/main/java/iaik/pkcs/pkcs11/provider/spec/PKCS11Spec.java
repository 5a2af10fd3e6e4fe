package iaik.pkcs.pkcs11.provider.spec;

import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.TokenManager;

import java.security.spec.KeySpec;

/**
 * Base class of all PKCS#11 specific specs. It says which token (token manager) an engine works
 * on, whether it uses a read/write or a read-only session, and in which role it logs in: as user,
 * as security officer (SO) or not at all (anonymous role; the token manager then only makes sure
 * the session is authorized as the token needs it).
 * <p>
 * Defaults: the token manager of the current provider instance, a read/write session, the user
 * role and no PIN (the token manager then takes the PIN from the provider's properties).
 */
public class PKCS11Spec implements KeySpec {

  /**
   * The token manager to use; null means the one of the current provider instance.
   */
  protected TokenManager tokenManager;

  /**
   * Whether to use a read/write session (true) or a read-only session (false).
   */
  protected boolean useRwSession = true;

  /**
   * Whether to log in as user.
   */
  protected boolean useUserRole = true;

  /**
   * Whether to log in as security officer.
   */
  protected boolean useSORole;

  /**
   * The PIN for the login; null lets the token manager use its configured PIN.
   */
  protected char[] pin;

  /**
   * Creates a spec with the default settings: token manager of the current provider instance,
   * read/write session, user role, no PIN.
   */
  public PKCS11Spec() {
  }

  /**
   * Creates a spec with the given settings.
   *
   * @param tokenManager the token manager to use; null for the one of the current provider.
   * @param useRwSession true for a read/write session, false for a read-only session.
   * @param useUserRole true to log in as user, false for the anonymous role.
   */
  public PKCS11Spec(TokenManager tokenManager, boolean useRwSession, boolean useUserRole) {
    this.tokenManager = tokenManager;
    this.useRwSession = useRwSession;
    this.useUserRole = useUserRole;
  }

  /**
   * Copies the settings (token manager as given, session type, role and PIN) of another spec into
   * this one.
   *
   * @param other the spec to copy the settings from.
   */
  protected void copySettings(PKCS11Spec other) {
    this.tokenManager = other.tokenManager;
    this.useRwSession = other.useRwSession;
    this.useUserRole = other.useUserRole;
    this.useSORole = other.useSORole;
    this.pin = other.pin;
  }

  /**
   * Gets the token manager. If none was set, this is the token manager of the current provider
   * instance.
   *
   * @return the token manager.
   * @exception IAIKPkcs11Exception if none was set and no provider instance exists.
   */
  public TokenManager getTokenManager() {
    if (tokenManager != null) {
      return tokenManager;
    }
    IAIKPkcs11 provider = IAIKPkcs11.getCurrentProviderInstance();
    if (provider == null) {
      throw new IAIKPkcs11Exception("No IAIKPkcs11 provider available.");
    }
    return provider.getTokenManager();
  }

  /**
   * Sets the token manager.
   *
   * @param tokenManager the token manager; null for the one of the current provider instance.
   * @return this spec.
   */
  public PKCS11Spec setTokenManager(TokenManager tokenManager) {
    this.tokenManager = tokenManager;
    return this;
  }

  /**
   * @return true if a read/write session is to be used.
   */
  public boolean isUseRwSession() {
    return useRwSession;
  }

  /**
   * @return true if a read-only session is to be used.
   */
  public boolean isUseROSession() {
    return !useRwSession;
  }

  /**
   * Chooses a read/write or a read-only session.
   *
   * @param useRwSession true for a read/write session, false for a read-only one.
   * @return this spec.
   */
  public PKCS11Spec setUseRwSession(boolean useRwSession) {
    this.useRwSession = useRwSession;
    return this;
  }

  /**
   * @return true if the user role is to be used.
   */
  public boolean isUseUserRole() {
    return useUserRole;
  }

  /**
   * Same as {@link #isUseUserRole()}: whether the session is to be a user session.
   *
   * @return true if the user role is to be used.
   */
  public boolean isUseUserSession() {
    return useUserRole;
  }

  /**
   * @return true if the security officer role is to be used.
   */
  public boolean isUseSORole() {
    return useSORole;
  }

  /**
   * @return true if neither the user nor the security officer role is to be used.
   */
  public boolean isUseAnonymousRole() {
    return !useUserRole && !useSORole;
  }

  /**
   * Switches the user role on (which switches the SO role off) or off (which leaves the anonymous
   * role, unless the SO role is set).
   *
   * @param useUserRole true for the user role.
   * @return this spec.
   */
  public PKCS11Spec setUseUserRole(boolean useUserRole) {
    this.useUserRole = useUserRole;
    if (useUserRole) {
      this.useSORole = false;
    }
    return this;
  }

  /**
   * Switches the security officer role on (which switches the user role off) or off.
   *
   * @param useSORole true for the SO role.
   * @return this spec.
   */
  public PKCS11Spec setUseSORole(boolean useSORole) {
    this.useSORole = useSORole;
    if (useSORole) {
      this.useUserRole = false;
    }
    return this;
  }

  /**
   * @return the PIN for the login, or null to use the PIN configured for the token manager.
   */
  public char[] getPin() {
    return pin;
  }

  /**
   * Sets the PIN for the login of the user or the security officer.
   *
   * @param pin the PIN; null to use the PIN configured for the token manager.
   * @return this spec.
   */
  public PKCS11Spec setPin(char[] pin) {
    this.pin = pin;
    return this;
  }
}
