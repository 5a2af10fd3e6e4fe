package iaik.pkcs.pkcs11.provider;

import java.security.AlgorithmParameters;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.CipherSpi;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class implements a null cipher.
 */
public class NullCipher
extends CipherSpi
implements PKCS11EngineClass {

	/**
	 * This engine needs no token mechanism, so it reports itself as usable with any token manager.
	 */
	public boolean isSupportedBy(TokenManager tokenManager) {
		return true;
	}

	/**
	 * Copies the input data unchanged into the given output buffer.
	 * <BR>
	 * The data is contained in the <code>inputBuffer</code> array starting at
	 * position <code>inputOffset</code>
	 * and up to <code>(inputOffset+inputLen)</code>.
	 * <BR>
	 * The result is stored in the <code>outBuffer</code> array starting at
	 * position <code>outputOffset</code>.
	 *
	 * @param inputBuffer   the buffer containing data to be processed
	 * @param inputOffset   the offset in <code>inputBuffer</code> at which
	 *                      the input data starts
	 * @param inputLen      the number of bytes to process
	 * @param outBuffer     the buffer for the result
	 * @param outputOffset  the offset in <code>outBuffer</code> at which to
	 *                      store the result
	 *
	 * @return the number of bytes stored in <code>outBuffer</code>
	 * @exception        ShortBufferException if the number of required bytes is
	 *                   greater than the space left in <code>outBuffer</code>
	 */
	protected int engineDoFinal(byte[] inputBuffer, int inputOffset, int inputLen,
			byte[] outBuffer, int outputOffset)
	{
		// The checks below throw ShortBufferException, which this signature does not declare. The
		// catch passes it on unchanged through rethrowUnchecked, so callers still receive the
		// ShortBufferException itself.
		try {
			if( inputBuffer == null )
				throw new NullPointerException("Argument \"input\" must not be null.");

			if( outBuffer == null )
				throw new NullPointerException("Argument \"output\" must not be null.");

			// An input range running past the end of inputBuffer is rejected here as a
			// NullPointerException, before anything is copied.
			if( (inputOffset + inputLen) > inputBuffer.length)
				throw new NullPointerException("Arguments must satisfy ((inputOffset + inputLength) <= input.length).");

			// All checks finish before the copy, so outBuffer is untouched on failure. Example:
			// outBuffer.length 10 and outputOffset 4 leave 6 bytes, so an inputLen of 8 is
			// rejected.
			if(outBuffer.length-outputOffset < inputLen) {
				throw new ShortBufferException("Output is "+inputLen+"bytes long." +
						"The given buffer has only place for "+(outBuffer.length-outputOffset)+"bytes.");
			}
			// Output is the input byte for byte. Nothing is buffered, so every byte passed in
			// comes out in the same call. System.arraycopy also handles overlapping ranges within
			// one array.
			System.arraycopy(inputBuffer, inputOffset, outBuffer, outputOffset, inputLen);

			// The count written always equals inputLen, which is 0 for empty input.
			return inputLen;
		} catch (Throwable ex) {
			// rethrowUnchecked never returns. The throw here only gives the compiler a statement
			// that ends the method.
			throw rethrowUnchecked(ex);
		}
	}

	/**
	 * Returns a copy of the input data.
	 * <BR>
	 * The data is contained in the
	 * <code>inputBuffer</code> array starting at position
	 * <code>inputOffset</code> and up to <code>(inputOffset+inputLen)</code>.
	 *
	 * @param inputBuffer   the buffer containing data to be processed
	 * @param inputOffset   the offset in <code>inputBuffer</code> at which the input data starts
	 * @param inputLen      the number of bytes to process
	 *
	 * @return the result
	 */
	protected byte[] engineDoFinal(byte[] inputBuffer, int inputOffset, int inputLen)
	{
		if (inputBuffer == null)
			throw new NullPointerException("Argument \"input\" must not be null.");

		if( (inputOffset + inputLen) > inputBuffer.length)
			throw new NullPointerException("Arguments must satisfy ((inputOffset + inputLength) <= input.length).");

		// An inputLen of 0 yields an empty array, not null.
		byte[] output = new byte[inputLen];

		System.arraycopy(inputBuffer, inputOffset, output, 0, inputLen);

		return output;
	}


	/**
	 * Returns the block size (in bytes).
	 *
	 * @return  always 1.
	 */
	protected int engineGetBlockSize()
	{
		// A block size of 1 makes every input length a whole number of blocks, so no padding ever
		// applies.
		return 1;
	}

	/**
	 * Returns <code>null</code>, this cipher uses no initialization vector.
	 *
	 */
	protected byte[] engineGetIV()
	{
		return null;
	}

	/**
	 * Returns -1, the key size is not determined.
	 *
	 * @param   key the key object.
	 * @return  always -1.
	 */
	protected int engineGetKeySize(Key key) {
		return -1;
	}

	/**
	 * Returns the input length, as the output equals the input.
	 *
	 * @param   length      the input length.
	 *
	 * @return  the input length.
	 */
	protected int engineGetOutputSize(int length)
	{
		return length;
	}

	/**
	 * Returns <code>null</code>, this cipher uses no parameters.
	 *
	 */
	protected AlgorithmParameters engineGetParameters()
	{
		return null;
	}

	/**
	 * Does nothing.
	 *
	 * @param opmode          the operation mode (encrypt, decrypt, wrap, unwrap) of this cipher.
	 * @param key             the secret key.
	 * @param secureRandom    the source of randomness.
	 */
	protected void engineInit(int opmode, Key key, SecureRandom secureRandom) {
	}


	/**
	 * Does nothing.
	 *
	 * @param opmode          the operation mode (encrypt, decrypt, wrap, unwrap) of this cipher.
	 * @param key             the secret key.
	 * @param algorithmParams the algorithm parameters.
	 * @param secureRandom    the source of randomness.
	 */
	protected void engineInit(int opmode, Key key, AlgorithmParameters algorithmParams, SecureRandom secureRandom) {
	}

	/**
	 * Does nothing.
	 *
	 * @param opmode            the operation mode (encrypt, decrypt, wrap, unwrap) of this cipher.
	 * @param key               the secret key.
	 * @param algorithmSpecs    the algorithm parameter specification.
	 * @param secureRandom      the source of randomness.
	 */
	protected void engineInit(int opmode, Key key, AlgorithmParameterSpec algorithmSpecs, SecureRandom secureRandom) {
	}

	/**
	 * Ignores the given cipher mode.
	 *
	 * @param mode The cipher mode.
	 */
	protected void engineSetMode(String mode) {
	}

	/**
	 * Ignores the given cipher padding.
	 *
	 * @param padding The cipher padding.
	 */
	protected void engineSetPadding(String padding) {
	}

	/**
	 * The input data (starting from offset index <code>inputOffset</code> and has the length
	 * <code>inputLen</code>) is copied into a new buffer.
	 *
	 * @param   inputBuffer         the buffer containing data
	 * @param   inputOffset         the offset in <code>inputBuffer</code> at which to the input
	 *                              data starts
	 * @param   inputLen    the number of bytes to process
	 *
	 * @return    the new buffer with the result
	 */
	protected byte[] engineUpdate(byte[] inputBuffer, int inputOffset, int inputLen)
	{
		if (inputBuffer == null)
			throw new NullPointerException("Argument \"data\" must not be null.");

		if( (inputOffset + inputLen) > inputBuffer.length)
			throw new NullPointerException("Arguments must satisfy ((offset + length) <= data.length).");

		// The copy is returned at once and nothing is held back for engineDoFinal.
		byte[] output = new byte[inputLen];
		System.arraycopy(inputBuffer, inputOffset, output, 0, inputLen);

		return output;
	}

	/**
	 * The input data (starting from offset index <code>inputOffset</code> and has the length
	 * <code>inputLen</code>) is copied into the given buffer.
	 *
	 * @param   inputBuffer         the buffer containing data
	 * @param   inputOffset the offset in <code>inputBuffer</code> at which to the input data starts
	 * @param   inputLen    the number of bytes to process
	 * @param   outBuffer   the buffer for the result
	 * @param   outputOffset        the offset in <code>outBuffer</code> at which to store the result
	 * @exception        ShortBufferException if the number of required bytes is
	 *                   greater than the space left in <code>outBuffer</code>
	 *
	 * @return The number of bytes stored in <code>outBuffer</code>.
	 */
	protected int engineUpdate(byte[] inputBuffer, int inputOffset, int inputLen,
			byte[] outBuffer, int outputOffset)
	{
		// Same scheme as engineDoFinal: the undeclared ShortBufferException is rethrown unchanged.
		try {
			if( inputBuffer == null )
				throw new NullPointerException("Argument \"input\" must not be null.");

			if( outBuffer == null )
				throw new NullPointerException("Argument \"output\" must not be null.");

			if( (inputOffset + inputLen) > inputBuffer.length)
				throw new NullPointerException("Arguments must satisfy ((inputOffset + inputLength) <= input.length).");

			if(outBuffer.length-outputOffset < inputLen) {
				throw new ShortBufferException("Output is "+inputLen+"bytes long." +
						"The given buffer has only place for "+(outBuffer.length-outputOffset)+"bytes.");
			}

			System.arraycopy(inputBuffer, inputOffset, outBuffer, outputOffset, inputLen);

			return inputLen;
		} catch (Throwable ex) {
			throw rethrowUnchecked(ex);
		}
	}

	/**
	 * Unwraps a key, i.e. returns the given bytes as a "RAW" secret key.
	 *
	 * @return The unwrapped key.
	 * @param wrappedKey      The wrapped key.
	 * @param wrappedKeyAlgorithm The algorithm of the wrapped key.
	 * @param wrappedKeyType  The type of the key (SECRET_KEY, PUBLIC_KEY, PRIVATE_KEY)
	 */
	protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType) {
		if (wrappedKey == null)
			throw new NullPointerException("Argument \"wrappedKey\" must not be null.");

		// wrappedKeyAlgorithm and wrappedKeyType are ignored. The result is always a "RAW"
		// SecretKeySpec, even for public or private key types. SecretKeySpec rejects an empty
		// array with IllegalArgumentException.
		return new SecretKeySpec(wrappedKey, "RAW");
	}

	/**
	 * Wraps a key, i.e. returns its encoding.
	 *
	 * @return The wrapped key.
	 * @param key      the key to be wrapped.
	 */
	protected byte[] engineWrap(Key key) {
		if (key == null)
			throw new NullPointerException("Argument \"key\" must not be null.");

		// The wrapped form is exactly getEncoded(), which is null for keys that support no
		// encoding.
		return key.getEncoded();
	}

	/**
	 * Throws the given throwable without the compiler requiring it to be declared.
	 */
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable ex) throws T {
		// T is inferred as RuntimeException at each call site, so checked exceptions pass without
		// a throws clause. The cast is erased, so the original object is thrown as is. The return
		// type lets callers write "throw rethrowUnchecked(ex)".
		throw (T) ex;
	}

}
