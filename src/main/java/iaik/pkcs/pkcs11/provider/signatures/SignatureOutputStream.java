package iaik.pkcs.pkcs11.provider.signatures;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.Signature;
import java.security.SignatureException;

/**
 * An output stream that passes all bytes written through it to a
 * <code>java.security.Signature</code> object while updating is on.
 */

public class SignatureOutputStream extends FilterOutputStream {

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
   * The number of bytes that have been processed.
   */
  protected int bytesProcessed;

  /**
   * Whether or not when our close() method is invoked that we should
   * close the underlying I/O stream.
   */
  protected boolean closeUnderlying;

  /**
   * Create a new output stream, with the specified output stream and signature
   * engine. In this filter, every byte that is passed through is also
   * being sent to <code>Signature.update()</code>.
   *
   * This stream is turned on by default and must be manually turned off
   * using <code>setOn()</code>.
   *
   * @param data The output stream to write to.
   * @param signatureEngine The signature engine to use.
   * @param closeUnderlying Whether or not when we close() this output stream,
   *                        we should close the underlying stream.
   * @exception NullPointerException If either argument is null.
   *
   */
  public SignatureOutputStream(OutputStream data, Signature signatureEngine, boolean closeUnderlying) {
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
   * Writes one byte to underlying data stream. If signature updating is
   * turned on, that byte is also sent to <code>Signature.update()</code>.
   *
   * @param data The byte to write.
   * @exception IOException If an I/O error has occurred.
   */
  public void write(int data) throws IOException {
    // The byte is written first; if that throws, the engine is not updated and the count is
    // unchanged.
    this.out.write(data);
    if (this.on) {
      try {
        // Only the low 8 bits reach the engine, the same bits OutputStream.write(int) writes; e.g.
        // 0x1FF is fed as (byte) 0xFF.
        this.signature.update((byte) data);
        ++this.bytesProcessed;
      } catch (SignatureException signatureException) {
        throw new IOException("Error updating signature engine: " + signatureException.toString());
      }
    }
  }

  /**
   * Writes the specified byte array to the underlying data stream and potenitally
   * process the bytes written if updating is turned on for this stream.
   *
   * @param data The data to be written.
   * @param offset Offset within the byte array from which to start.
   * @param len The number of bytes within the array to write.
   * @exception IOException If an I/O error occurred.
   */
  public void write(byte[] data, int offset, int len) throws IOException {
    // Passes the whole slice to the wrapped stream in one call instead of FilterOutputStream's
    // byte-by-byte loop.
    this.out.write(data, offset, len);
    if (this.on) {
      try {
        this.signature.update(data, offset, len);
        // len is counted in full, since a write either takes the whole slice or throws.
        this.bytesProcessed += len;
      } catch (SignatureException signatureException) {
        // On a failed update the data has already reached the underlying stream.
        throw new IOException("Error updating signature engine: " + signatureException.toString());
      }
    }
  }

  /**
   * Writes the specified byte array to the underlying data stream and potenitally
   * process the bytes written if updating is turned on for this stream.
   *
   * @param data The data to write to underlying data stream.
   * @exception IOException If an I/O error occurred.
   */
  public void write(byte[] data) throws IOException {
    // A null array throws NullPointerException on data.length before anything is written.
    this.write(data, 0, data.length);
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
    // Affects only later writes; bytes already fed stay in the engine.
    this.on = newOn;

    return wasOn;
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
    // Without closeUnderlying the wrapped stream is neither flushed nor closed here, and writes
    // still pass through.
    if (this.closeUnderlying) {
      this.out.close();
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
   * @return String identifying this signature output stream.
   */
  public String toString() {
    final StringBuffer stringBuffer;

    stringBuffer = new StringBuffer(32);
    stringBuffer.append(this.out.toString());
    stringBuffer.append('|');
    stringBuffer.append(this.signature.toString());

    return stringBuffer.toString();
  }  // toString

}  // SignatureOutputStream
