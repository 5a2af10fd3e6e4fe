/*
 * Keeps a property set for each instance, layered over shared static defaults, and calls the
 * onPropertiesChanged hook after each add or replace.
 */
package iaik.pkcs.pkcs11.provider;

import java.util.Properties;

public class Configurable {
  protected static Properties defaultProperties = new Properties();
  protected Properties properties = new Properties(defaultProperties);

  public void addProperties(Properties properties) {
    // A null argument makes putAll throw, which is swallowed, so nothing changes and the hook is
    // not called.
    try {
      this.properties.putAll(properties);
      onPropertiesChanged();
    } catch (NullPointerException ex) {
    }
  }

  public Properties getProperties() {
    return (Properties) this.properties.clone();
  }

  public void setProperties(Properties properties) {
    // Null installs a copy of the defaults.
    this.properties = (properties != null) ? properties : (Properties) defaultProperties.clone();
    onPropertiesChanged();
  }

  /**
   * Called after the properties have been added or replaced; subclasses may override.
   */
  protected void onPropertiesChanged() {
  }
}
