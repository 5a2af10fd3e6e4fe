// Stand-in for the outside PKCS#11 wrapper library: the exception for a PKCS#11 return value other
// than CKR_OK (calls the native module through JNA elsewhere in this stand-in).
package iaik.pkcs.pkcs11.wrapper;

import iaik.pkcs.pkcs11.TokenException;

/**
 * A PKCS#11 function returned something other than CKR_OK.
 */
public class PKCS11Exception extends TokenException {

  private static final long serialVersionUID = 1L;

  /** The CKR value the module returned. */
  protected long errorCode;

  /**
   * Creates the exception for a return value; its message is the CKR_ name of the value.
   *
   * @param errorCode the CKR value
   */
  public PKCS11Exception(long errorCode) {
    super(Functions.errorCodeToString(errorCode));
    this.errorCode = errorCode;
  }

  /**
   * @return the CKR value the module returned
   */
  public long getErrorCode() {
    return errorCode;
  }

}
