package iaik.pkcs.pkcs11.provider;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.Vector;

/**
 * The JCA/JCE provider whose engines do their work on a PKCS#11 token.
 * <p>
 * Configuration of an instance (see {@link TokenManager} for the keys): the resource
 * {@link Constants#DEFAULT_PROVIDER_PROPERTIES_NAME}, overlaid by the resource
 * {@link Constants#PROVIDER_PROPERTIES_NAME} if present, overlaid by the properties given to the
 * constructor. Its engines are registered from the algorithm properties: the resource or file
 * named by the property {@link Constants#ALGORITHM_PROPERTIES}, else the resource
 * {@link Constants#DEFAULT_ALGORITHM_PROPERTIES_NAME} overlaid by
 * {@link Constants#ALGORITHM_PROPERTIES_NAME} if present. Their format is that of the JCA:
 * <code>Type.Algorithm = class name</code> (an empty class name removes the entry) and
 * <code>Alg.Alias.Type.Alias = Algorithm</code>.
 * <p>
 * Settings of all instances come from the resource {@link Constants#DEFAULT_GLOBAL_PROPERTIES_NAME}
 * overlaid by {@link Constants#GLOBAL_PROPERTIES_NAME} if present: <code>enableSoftwareDelegation</code>
 * (default true), <code>globalDelegateProvider</code> (name of the provider to delegate to, empty
 * for any other installed provider) and <code>globalKeyHandler</code> (class name of the
 * {@link KeyHandler}, default {@link DefaultKeyHandler}).
 * <p>
 * The first instance is named "PKCS11", later ones "PKCS11-2", "PKCS11-3", ... so that several
 * instances (e.g. one per token) can be installed side by side.
 */
public class IAIKPkcs11 extends Provider {

  private static final long serialVersionUID = 1L;

  /**
   * The name of the first instance.
   */
  public static final String NAME = "PKCS11";

  /**
   * The version of this provider.
   */
  public static final String VERSION = "1.0";

  /**
   * All instances, in the order of their creation.
   */
  protected static Vector<IAIKPkcs11> instances = new Vector<IAIKPkcs11>();

  /**
   * The number of instances created so far, for the names.
   */
  protected static int instanceNumber = 0;

  /**
   * The instance from which the current thread last requested an engine.
   */
  protected static ThreadLocal<IAIKPkcs11> currentInstance = new ThreadLocal<IAIKPkcs11>();

  /**
   * The global properties.
   */
  protected static Properties globalProperties = new Properties();

  /**
   * Whether engines may delegate keys that are no token keys to software.
   */
  protected static boolean enableSoftwareDelegation;

  /**
   * The global delegate provider.
   */
  protected static DelegateProvider globalDelegateProvider;

  /**
   * The global key handler, null until first asked for.
   */
  protected static KeyHandler globalKeyHandler;

  static {
    loadResource(globalProperties, Constants.DEFAULT_GLOBAL_PROPERTIES_NAME);
    loadResource(globalProperties, Constants.GLOBAL_PROPERTIES_NAME);
    String value = getTrimmed(globalProperties, Constants.ENABLE_SOFTWARE_DELEGATION);
    enableSoftwareDelegation = (value == null) || Boolean.valueOf(value).booleanValue();
    globalDelegateProvider = new DelegateProvider(
        getTrimmed(globalProperties, Constants.GLOBAL_DELEGATE_PROVIDER));
  }

  /**
   * The token manager of this instance.
   */
  protected TokenManager tokenManager;

  /**
   * The key store of this instance, null until first asked for.
   */
  protected TokenKeyStore tokenKeyStore;

  /**
   * The delegate provider of this instance's DELEGATE_PROVIDER property, null until asked for.
   */
  protected DelegateProvider delegateProvider;

  /**
   * Creates a provider configured by the provider properties resources.
   */
  public IAIKPkcs11() {
    this(null);
  }

  /**
   * Creates a provider configured by the provider properties resources, overlaid by the given
   * properties.
   *
   * @param properties The properties to lay over the resources, e.g. PKCS11_NATIVE_MODULE and
   *          USER_PIN; may be null.
   */
  public IAIKPkcs11(Properties properties) {
    super(nextName(), VERSION, "PKCS#11 provider: JCA/JCE engines working on a PKCS#11 token");
    Properties configuration = new Properties();
    loadResource(configuration, Constants.DEFAULT_PROVIDER_PROPERTIES_NAME);
    loadResource(configuration, Constants.PROVIDER_PROPERTIES_NAME);
    if (properties != null) {
      configuration.putAll(properties);
    }
    tokenManager = new TokenManager(this, configuration);
    registerServices(loadAlgorithmProperties(getTrimmed(configuration, Constants.ALGORITHM_PROPERTIES)));
    instances.addElement(this);
  }

  /**
   * Gets the current provider instance: the instance from which this thread last requested an
   * engine (getInstance(..., provider), or getInstance(...) picking this provider), else the
   * instance created last. An engine thus binds to the provider it was requested from, in its
   * constructor and in its init, as long as the thread requests no engine of another instance in
   * between; several instances (e.g. on two tokens) can so be used in one JVM. A spec that names a
   * token manager binds an engine regardless.
   *
   * @return The current provider instance, or null if none has been created.
   */
  public static IAIKPkcs11 getCurrentProviderInstance() {
    IAIKPkcs11 provider = currentInstance.get();
    if (provider != null) {
      return provider;
    }
    synchronized (instances) {
      return instances.isEmpty() ? null : instances.lastElement();
    }
  }

  /**
   * Gets the number of instances created so far.
   *
   * @return The number of instances.
   */
  public static int getProviderInstanceCount() {
    return instances.size();
  }

  /**
   * Tells whether engines may hand keys that are no token keys to a software engine of the
   * delegate provider (global property enableSoftwareDelegation, default true).
   *
   * @return true if software delegation is enabled.
   */
  public static boolean isEnableSoftwareDelegation() {
    return enableSoftwareDelegation;
  }

  /**
   * Enables or disables software delegation for all instances.
   *
   * @param enable true to enable software delegation.
   */
  public static void setEnableSoftwareDelegation(boolean enable) {
    enableSoftwareDelegation = enable;
  }

  /**
   * Gets the delegate provider of the global property globalDelegateProvider (any installed
   * provider other than this project's if it is not set).
   *
   * @return The global delegate provider.
   */
  public static DelegateProvider getGlobalDelegateProvider() {
    return globalDelegateProvider;
  }

  /**
   * Gets the global key handler: an instance of the class named by the global property
   * globalKeyHandler, else a {@link DefaultKeyHandler}.
   *
   * @return The global key handler.
   * @exception IAIKPkcs11Exception If the named class cannot be instantiated as a KeyHandler.
   */
  public static synchronized KeyHandler getGlobalKeyHandler() {
    if (globalKeyHandler == null) {
      String className = getTrimmed(globalProperties, Constants.GLOBAL_KEY_HANDLER);
      if (className == null) {
        globalKeyHandler = new DefaultKeyHandler();
      } else {
        try {
          Class<?> handlerClass = Class.forName(className, true, IAIKPkcs11.class.getClassLoader());
          globalKeyHandler = (KeyHandler) handlerClass.getDeclaredConstructor().newInstance();
        } catch (Exception ex) {
          throw new IAIKPkcs11Exception("Could not create the global key handler " + className
              + ": " + ex);
        }
      }
    }
    return globalKeyHandler;
  }

  /**
   * Gets the token manager of this instance.
   *
   * @return The token manager.
   */
  public TokenManager getTokenManager() {
    return tokenManager;
  }

  /**
   * Gets the delegate provider of this instance: the one of its DELEGATE_PROVIDER property, else
   * the global one.
   *
   * @return The delegate provider.
   */
  public synchronized DelegateProvider getDelegateProvider() {
    String name = getTrimmed(tokenManager.getProperties(), Constants.DELEGATE_PROVIDER);
    if (name == null) {
      return getGlobalDelegateProvider();
    }
    if (delegateProvider == null || !name.equals(delegateProvider.getProviderName())) {
      delegateProvider = new DelegateProvider(name);
    }
    return delegateProvider;
  }

  /**
   * Gets the key store of this instance's token, created (and loaded) on first call.
   *
   * @return The key store.
   */
  public synchronized TokenKeyStore getTokenKeyStore() {
    if (tokenKeyStore == null) {
      tokenKeyStore = new TokenKeyStore(new TokenKeyStoreFastSpi(getTokenManager()), this,
          TokenKeyStore.KEYSTORE_TYPE);
    }
    return tokenKeyStore;
  }

  /***************************************************************************
   * The next methods are rather internal.
   **************************************************************************/

  /**
   * Gets the name of the next instance.
   *
   * @return "PKCS11" for the first instance, "PKCS11-n" for the n-th.
   */
  protected static synchronized String nextName() {
    instanceNumber++;
    return (instanceNumber == 1) ? NAME : NAME + "-" + instanceNumber;
  }

  /**
   * Registers a service for every engine of the algorithm properties.
   *
   * @param algorithms The algorithm properties.
   */
  protected void registerServices(Properties algorithms) {
    Map<String, List<String>> aliases = new HashMap<String, List<String>>();
    TreeSet<String> engines = new TreeSet<String>();
    Enumeration<?> keys = algorithms.propertyNames();
    while (keys.hasMoreElements()) {
      String key = ((String) keys.nextElement()).trim();
      String value = getTrimmed(algorithms, key);
      if (value == null) {
        continue;
      }
      if (key.startsWith("Alg.Alias.")) {
        String typeAndAlias = key.substring("Alg.Alias.".length());
        int dot = typeAndAlias.indexOf('.');
        if (dot > 0) {
          String engine = typeAndAlias.substring(0, dot) + "." + value;
          List<String> list = aliases.get(engine);
          if (list == null) {
            list = new ArrayList<String>();
            aliases.put(engine, list);
          }
          list.add(typeAndAlias.substring(dot + 1));
        }
      } else if (key.indexOf('.') > 0) {
        engines.add(key);
      }
    }
    Iterator<String> iterator = engines.iterator();
    while (iterator.hasNext()) {
      String engine = iterator.next();
      int dot = engine.indexOf('.');
      putService(new PKCS11Service(engine.substring(0, dot), engine.substring(dot + 1),
          getTrimmed(algorithms, engine), aliases.get(engine)));
    }
  }

  /**
   * Loads the algorithm properties.
   *
   * @param name The resource or file name of the ALGORITHM_PROPERTIES property, or null for the
   *          default resources.
   * @return The algorithm properties.
   */
  protected static Properties loadAlgorithmProperties(String name) {
    Properties algorithms = new Properties();
    if (name == null) {
      loadResource(algorithms, Constants.DEFAULT_ALGORITHM_PROPERTIES_NAME);
      loadResource(algorithms, Constants.ALGORITHM_PROPERTIES_NAME);
    } else if (!loadResource(algorithms, name)) {
      try {
        load(algorithms, new FileInputStream(name), name);
      } catch (FileNotFoundException ex) {
        throw new IAIKPkcs11Exception("Algorithm properties not found: " + name);
      }
    }
    return algorithms;
  }

  /**
   * Lays the properties of a class path resource over the given properties.
   *
   * @param properties The properties to add to.
   * @param name The resource name.
   * @return true if the resource exists.
   */
  protected static boolean loadResource(Properties properties, String name) {
    ClassLoader loader = IAIKPkcs11.class.getClassLoader();
    return load(properties, (loader != null) ? loader.getResourceAsStream(name)
        : ClassLoader.getSystemResourceAsStream(name), name);
  }

  /**
   * Lays the properties read from a stream over the given properties and closes the stream.
   *
   * @param properties The properties to add to.
   * @param in The stream, or null.
   * @param name The resource or file name.
   * @return false if the stream is null.
   */
  private static boolean load(Properties properties, InputStream in, String name) {
    if (in == null) {
      return false;
    }
    try (InputStream stream = in) {
      properties.load(stream);
    } catch (IOException ex) {
      throw new IAIKPkcs11Exception("Could not read the properties " + name + ": " + ex);
    }
    return true;
  }

  /**
   * Gets a property, trimmed; null if unset or empty.
   *
   * @param properties The properties.
   * @param key The key.
   * @return The value, or null.
   */
  protected static String getTrimmed(Properties properties, String key) {
    String value = properties.getProperty(key);
    if (value != null) {
      value = value.trim();
      if (value.length() == 0) {
        value = null;
      }
    }
    return value;
  }

  /**
   * A service of this provider: creating an engine makes this provider the current provider
   * instance of the thread.
   */
  protected class PKCS11Service extends Provider.Service {

    /**
     * Creates a service of this provider.
     *
     * @param type The engine type, e.g. "Cipher".
     * @param algorithm The algorithm name.
     * @param className The engine class name.
     * @param aliases The aliases, or null.
     */
    public PKCS11Service(String type, String algorithm, String className, List<String> aliases) {
      super(IAIKPkcs11.this, type, algorithm, className, aliases, null);
    }

    /**
     * Makes this provider the current provider instance of the thread and creates the engine.
     *
     * @param constructorParameter The constructor parameter, usually null.
     * @return The engine.
     * @exception NoSuchAlgorithmException If the engine cannot be created.
     */
    public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException {
      currentInstance.set(IAIKPkcs11.this);
      return super.newInstance(constructorParameter);
    }

  }

}
