package iaik.pkcs.pkcs11.provider;

/**
 * This interface defines the constants used by the provider.
 */
public interface Constants
{
  /**
   * Whether debugging output is enabled.
   */
  public final static boolean DEBUG = false;

  /**
   * The line separator of the platform.
   */
  public final static String LINE_SEPARATOR = System.getProperty("line.separator");

  /**
   * The property key for specifying the PKCS#11 native module.
   */
  public final static String PKCS11_NATIVE_MODULE = "PKCS11_NATIVE_MODULE";

  /**
   * The property key for specifying the path to the PKCS#11 wrapper.
   */
  public final static String PKCS11_WRAPPER_PATH = "PKCS11_WRAPPER_PATH";

  /**
   * The property key for specifying the use of UTF-8 encoding.
   */
  public final static String USE_UTF8_ENCODING = "USE_UTF8_ENCODING";

  /**
   * The key for specifying the PKCS#11 module initialization parameters.
   */
  public final static String MODULE_INITIALIZATION_PARAMETERS = "MODULE_INITIALIZATION_PARAMETERS";

  /**
   * The key for specifying the slot id.
   */
  public final static String SLOT_ID = "SLOT_ID";

  /**
   * The key for specifying the user pin.
   */
  public final static String USER_PIN = "USER_PIN";

  /**
   * The key for indicating that the key store session is logged in on demand.
   */
  public final static String LOGIN_KEYSTORE_SESSION_ON_DEMAND = "LOGIN_KEYSTORE_SESSION_ON_DEMAND";

  /**
   * The property key for enabling native debugging of the PKCS#11 wrapper.
   */
  public final static String PKCS11_WRAPPER_NATIVE_DEBUG = "PKCS11_WRAPPER_NATIVE_DEBUG";

  /**
   * The property key for setting the support provider used for the key store.
   */
  public final static String KEY_STORE_SUPPORT_PROVIDER = "KEY_STORE_SUPPORT_PROVIDER";

  /**
   * The key for setting the delegate provider.
   */
  public final static String DELEGATE_PROVIDER = "DELEGATE_PROVIDER";

  /**
   * The key for setting the login manager.
   */
  public final static String LOGIN_MANAGER = "LOGIN_MANAGER";

  /**
   * The default name of the global properties resource.
   */
  public final static String DEFAULT_GLOBAL_PROPERTIES_NAME = "iaik/pkcs/pkcs11/provider/default/IAIKPkcs11Global.properties";

  /**
   * The name of the global properties resource.
   */
  public final static String GLOBAL_PROPERTIES_NAME = "iaik/pkcs/pkcs11/provider/IAIKPkcs11Global.properties";

  /**
   * The key name for enabling software delegation.
   */
  public final static String ENABLE_SOFTWARE_DELEGATION = "enableSoftwareDelegation";

  /**
   * The key name of the global delegate provider.
   */
  public final static String GLOBAL_DELEGATE_PROVIDER = "globalDelegateProvider";

  /**
   * The key name of the global key handler.
   */
  public final static String GLOBAL_KEY_HANDLER = "globalKeyHandler";

  /**
   * The prefix for provider instance keys.
   */
  public final static String PROVIDER_INSTANCE_PREFIX = "providerInstance.";

  /**
   * The default name of the provider properties resource.
   */
  public final static String DEFAULT_PROVIDER_PROPERTIES_NAME = "iaik/pkcs/pkcs11/provider/default/IAIKPkcs11.properties";

  /**
   * The name of the provider properties resource.
   */
  public final static String PROVIDER_PROPERTIES_NAME = "iaik/pkcs/pkcs11/provider/IAIKPkcs11.properties";

  /**
   * The default name of the algorithm properties resource.
   */
  public final static String DEFAULT_ALGORITHM_PROPERTIES_NAME = "iaik/pkcs/pkcs11/provider/default/IAIKPkcs11Algorithm.properties";

  /**
   * The name of the algorithm properties resource.
   */
  public final static String ALGORITHM_PROPERTIES_NAME = "iaik/pkcs/pkcs11/provider/IAIKPkcs11Algorithm.properties";

  /**
   * The key name for specifying the algorithm properties.
   */
  public final static String ALGORITHM_PROPERTIES = "ALGORITHM_PROPERTIES";

  /**
   * The key name for specifying the maximum session pool size.
   */
  public final static String SESSION_POOL_MAX_SIZE = "SESSION_POOL_MAX_SIZE";

  /**
   * The key name for indicating whether to check that a mechanism is supported.
   */
  public final static String CHECK_MECHANISM_SUPPORTED = "CHECK_MECHANISM_SUPPORTED";

  /**
   * The key name for indicating multi-threaded initialization.
   */
  public final static String MULTI_THREAD_INIT = "MULTI_THREAD_INIT";

  /**
   * The key name for indicating that the module is already initialized.
   */
  public final static String MODULE_ALREADY_INITIALIZED = "MODULE_ALREADY_INITIALIZED";
}
