package iaik.pkcs.pkcs11.provider.signatures;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Signature;
import java.security.SignatureException;

/**
 * An input stream that passes all bytes read through it to a
 * <code>java.security.Signature</code> object while updating is on.
 */

public class SignatureInputStream extends FilterInputStream {

  /**
   * Defaults to true.  Set on/off via <code>setOn()</code>.
   */
  protected boolean on;

  /**
   * The signature object associated with this stream.
   */
  protected Signature signature;

  /**
   * Used to cache the result of <code>isStreamClosed()</code>.
   */
  protected boolean closed;

  /**
   * Helps us determine whether we are still reading data.
   */
  protected boolean atEOF;

  /**
   * The number of bytes that have been processed.
   */
  protected int bytesProcessed;

  /**
   * Whether or not when our close() method is invoked that we should
   * close the underlying I/O stream.
   */
  protected boolean closeUnderlying;

  /**
   * Create a new input stream, with the specified input stream and signature
   * engine. In this filter, every byte that is passed through is also
   * being sent to <code>Signature.update()</code>.
   *
   * This stream is turned on by default and must be manually turned off
   * using <code>setOn()</code>.
   *
   * @param data The input stream to read from.
   * @param signatureEngine The signature engine to use.
   * @param closeUnderlying Whether or not when we close() this input stream,
   *                        we should close the underlying stream.
   * @exception NullPointerException If either argument is null.
   *
   */
  public SignatureInputStream(InputStream data, Signature signatureEngine, boolean closeUnderlying) {
    // The superclass call must come first, so a null stream is rejected only after it was stored.
    super(data);

    this.on = true;

    if (data == null) {
      throw new NullPointerException("Argument \"data\" must not be null.");
    }
    // Routed through setSignature so a null engine is rejected with the same message.
    this.setSignature(signatureEngine);
    this.closeUnderlying = closeUnderlying;
  }  // constructor

  /**
   * Get this stream's signature engine.
   *
   * @return This stream's signature engine.
   */
  public Signature getSignature() {
    return this.signature;
  }

  /**
   * Set the signature engine to be used with this stream.
   *
   * @param signatureEngine The signature engine to use.
   * @exception NullPointerException If the argument is null.
   */
  public void setSignature(Signature signatureEngine) {
    if (signatureEngine == null) {
      throw new NullPointerException("Argument \"signatureEngine\" must not be null.");
    }
    this.signature = signatureEngine;
  }

  /**
   * Reads a byte of data. If signature updating is turned on, the byte read
   * is also sent to <code>Signature.update()</code>. If the end of the stream
   * is reached, <code>atEOF</code> is set to true.
   *
   * @return The byte data, or -1 if at the end of stream.
   * @exception IOException If an I/O error has occurred.
   */
  public int read() throws IOException {
    final int data;

    try {
      // An EOFException from the wrapped stream marks atEOF before it is rethrown, just as a -1
      // return does.
      data = this.in.read();
    } catch (EOFException eofException) {
      this.atEOF = true;
      throw eofException;
    }

    // The end marker is neither fed to the engine nor counted; only real bytes are.
    if (data <= -1) {
      this.atEOF = true;
    } else if (this.on) {
      try {
        // The int is narrowed to its low byte, e.g. 255 is fed as (byte) -1.
        this.signature.update((byte) data);
        ++this.bytesProcessed;
      } catch (SignatureException signatureException) {
        // The engine error is wrapped so callers of read see only IOException.
        throw new IOException("Error updating signature engine: " + signatureException.toString());
      }
    }

    return data;
  }  // read()

  /**
   * Reads in a byte array of data and attempts to process it if updating is
   * turned on for this stream. If the end of the stream is reached,
   * <code>atEOF</code> is set to true.
   *
   * @param data The byte array to put the data in.
   * @param offset Offset within the byte array from which to start.
   * @param len The number of bytes within the array to write to.
   * @return The number of bytes actually read.  Returns -1 at the end of
   *         the stream.
   * @exception IOException If an I/O error occurred.
   */
  public int read(byte[] data, int offset, int len) throws IOException {
    final int actuallyRead;

    try {
      actuallyRead = this.in.read(data, offset, len);
    } catch (EOFException eofException) {
      this.atEOF = true;
      throw eofException;
    }

    // Only the bytes actually read are fed and counted, not len; e.g. len 100 with 40 read feeds
    // 40 bytes from offset.
    if (actuallyRead <= -1) {
      this.atEOF = true;
    } else if (this.on) {
      try {
        this.signature.update(data, offset, actuallyRead);
        this.bytesProcessed += actuallyRead;
      } catch (SignatureException signatureException) {
        throw new IOException("Error updating signature engine: " + signatureException.toString());
      }
    }

    return actuallyRead;
  }  // read(byte[], int, int)

  /**
   * Reads in a byte array of data and attempts to process it if updating
   * is turned on for this stream. If the end of the stream is reached,
   * <code>atEOF</code> is set to true.
   *
   * @param data The array to put the bytes into.
   * @return The number of bytes actually read.  Returns -1 at the end of
   *         the stream.
   * @exception IOException If an I/O error occurred.
   */
  public int read(byte[] data) throws IOException {
    // A null array throws NullPointerException on data.length before anything is read.
    return this.read(data, 0, data.length);
  }

  /**
   * Is updating turned on?
   *
   * @return True if signature updating is turned on for this stream.
   */
  public boolean isOn() {
    return this.on;
  }

  /**
   * Set updating on or off.
   *
   * @param newOn The updating value; true for on, false for off.
   * @return Whether or not updating was previously turned on.
   */
  public boolean setOn(boolean newOn) {
    final boolean wasOn;

    wasOn = this.on;
    // Affects only later reads; bytes already fed stay in the engine.
    this.on = newOn;

    return wasOn;
  }

  /**
   * Has the end of this input stream been reached?
   *
   * @return True if a read method has reached the end of the stream.
   */
  public boolean isStreamAtEOF() {
    return this.atEOF;
  }

  /**
   * How many bytes have we processed.
   *
   * @return The number of bytes processed.
   */
  public int getBytesProcessed() {
    return this.bytesProcessed;
  }

  /**
   * Clear the byte counter and return the total to the user.
   *
   * @return The number of bytes processed.
   */
  public int clearBytesProcessed() {
    final int bytes;

    bytes = this.bytesProcessed;
    // Resets the counter only; the engine's state is untouched.
    this.bytesProcessed = 0;

    return bytes;
  }

  /**
   * Close this stream. The <code>closeUnderlying</code> member variable
   * dictates whether or not we close the underlying stream.
   */
  public void close() throws IOException {
    // Without closeUnderlying only the flag is set; reads still reach the wrapped stream.
    if (this.closeUnderlying) {
      this.in.close();
    }
    this.closed = true;
  }

  /**
   * Has this stream been closed?
   */
  public boolean isStreamClosed() {
    return this.closed;
  }

  /**
   * Return a string that identifies this object, made of the underlying
   * stream and the underlying Signature object.
   *
   * @return String identifying this signature input stream.
   */
  public String toString() {
    final StringBuffer stringBuffer;

    stringBuffer = new StringBuffer(32);
    stringBuffer.append(this.in.toString());
    stringBuffer.append('|');
    stringBuffer.append(this.signature.toString());

    return stringBuffer.toString();
  }  // toString

}  // SignatureInputStream
