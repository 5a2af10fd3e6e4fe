package iaik.pkcs.pkcs11.provider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

/**
 * The token replacements of the tests: a fresh SoftHSM2 token per test run (its config file is
 * the one SOFTHSM2_CONF names, set by the build) and slot 1 of NSS softoken, each reached through
 * a provider made from properties as a user makes it.
 */
public final class TestTokens {

  /** The user PIN of the SoftHSM2 token. */
  public static final String USER_PIN = "1234";

  /** The initialization string of NSS softoken (see the README). */
  public static final String NSS_INIT = "configdir='' certPrefix='' keyPrefix='' secmod='' "
      + "flags=readOnly,noCertDB,noModDB,forceOpen,optimizeSpace";

  private static IAIKPkcs11 softHsm;

  private static IAIKPkcs11 nss;

  private TestTokens() {
  }

  /**
   * Gets the provider on a fresh SoftHSM2 token, made once per test run.
   */
  public static synchronized IAIKPkcs11 softHsm() throws Exception {
    if (softHsm == null) {
      softHsm = new IAIKPkcs11(softHsmProperties());
    }
    return softHsm;
  }

  /**
   * Gets the properties of a provider on the SoftHSM2 token, making the token on first call. The
   * OpenSSL config that OPENSSL_CONF names loads OpenSSL's legacy provider too, which SoftHSM2
   * needs for single DES.
   */
  public static synchronized Properties softHsmProperties() throws Exception {
    File conf = new File(System.getenv("SOFTHSM2_CONF"));
    if (!conf.exists()) {
      File tokens = new File(conf.getParentFile(), "tokens");
      tokens.mkdirs();
      Files.write(conf.toPath(), ("directories.tokendir = " + tokens.getAbsolutePath()
          + "\nobjectstore.backend = file\nlog.level = ERROR\n").getBytes(StandardCharsets.UTF_8));
      Files.write(new File(conf.getParentFile(), "openssl.cnf").toPath(), ("openssl_conf = init\n"
          + "[init]\nproviders = providers\n[providers]\ndefault = on\nlegacy = on\n"
          + "[on]\nactivate = 1\n").getBytes(StandardCharsets.UTF_8));
      run("softhsm2-util", "--init-token", "--free", "--label", "test", "--so-pin", "5678",
          "--pin", USER_PIN);
    }
    Properties properties = new Properties();
    properties.setProperty(Constants.PKCS11_NATIVE_MODULE, module("libsofthsm2", "libsofthsm2.so"));
    properties.setProperty(Constants.USER_PIN, USER_PIN);
    return properties;
  }

  /**
   * Gets the provider on slot 1 of NSS softoken, made once per test run.
   */
  public static synchronized IAIKPkcs11 nss() throws Exception {
    if (nss == null) {
      Properties properties = new Properties();
      properties.setProperty(Constants.PKCS11_NATIVE_MODULE, module("libnss3", "libsoftokn3.so"));
      properties.setProperty(Constants.MODULE_INITIALIZATION_PARAMETERS, NSS_INIT);
      properties.setProperty(Constants.SLOT_ID, "1");
      nss = new IAIKPkcs11(properties);
    }
    return nss;
  }

  /**
   * Finds the file of a Debian package that ends in the given name.
   */
  static String module(String debianPackage, String fileName) throws Exception {
    for (String line : run("dpkg", "-L", debianPackage).split("\n")) {
      if (line.endsWith("/" + fileName)) {
        return line.trim();
      }
    }
    throw new IOException(fileName + " not found in package " + debianPackage);
  }

  private static String run(String... command) throws Exception {
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    String output;
    try (InputStream in = process.getInputStream()) {
      output = new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
    if (process.waitFor() != 0) {
      throw new IOException(String.join(" ", command) + " failed: " + output);
    }
    return output;
  }
}
