package iaik.pkcs.pkcs11.provider.ciphers;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.Attribute;
import iaik.pkcs.pkcs11.objects.GenericTemplate;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.LongAttribute;
import iaik.pkcs.pkcs11.objects.PrivateKey;
import iaik.pkcs.pkcs11.objects.PublicKey;
import iaik.pkcs.pkcs11.provider.DelegateProvider;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.PKCS11EngineClass;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PublicKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;
import iaik.pkcs.pkcs11.provider.spec.PKCS11Spec;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

/**
 * JCE cipher backed by a PKCS#11 token. Keys that are not IAIKPKCS11Key are handed to a software
 * cipher of the delegate provider when software delegation is enabled. Each token operation is
 * started lazily by initializeCipher and ends by releasing its session.
 */
public abstract class PKCS11Cipher extends CipherSpi implements PKCS11EngineClass {
	/**
	 * A single zero byte.
	 */
	protected final static byte[] zeroByte = new byte[]{0};

	/**
	 * The mechanism of this cipher.
	 */
	protected Mechanism mechanism = this.createMechanism();

	/**
	 * The session of this cipher object. It will be initialized when engineInit
	 * is called.
	 */
	protected Session session;

	/**
	 * The PKCS#11 token manager of this cipher object. It will be initialized
	 * when engineInit is called.
	 */
	protected TokenManager tokenManager;

	/**
	 * The key of this cipher object.
	 */
	protected IAIKPKCS11Key iaikKey;

	/**
	 * Token key object of iaikKey, set in initOnToken after getTokenKeySize has seen it.
	 */
	protected Key keyObject;

	/**
	 * The operation mode of this cipher object. It will be initialized when
	 * engineInit is called.
	 */
	protected int mode;

	/**
	 * Flag whether this PKCS#11 cipher object is initialized. The cipher is
	 * initialized when one of the engineInit methods has been called.
	 */
	protected boolean initialized;

	/**
	 * Flag whether this PKCS#11 cipher object has been initialized for the
	 * current operation. The cipher is initialized for an operation when
	 * initializeCipher has completed successfully.
	 */
	protected boolean operationReady;

	/**
	 * Flag whether this PKCS#11 cipher object has been updated in the current
	 * encryption or decryption operation, i.e. if engineUpdate is called, this
	 * flag is set and cleared again when finishing the operation. Thus
	 * engineDoFinal need not update session.
	 */
	protected boolean updated;

	/**
	 * Flag whether the operation is delegated to a software cipher of the
	 * delegate provider. This happens if the key is not a key of this provider.
	 */
	protected boolean delegated;

	/**
	 * Cipher of the delegate provider.
	 */
	protected Cipher delegateCipher;

	/**
	 * The cipher mode.
	 */
	protected String cipherMode;

	/**
	 * the padding scheme of the cipher.
	 */
	protected String padding;

	/**
	 * The AlgorithmParameters used with this cipher.
	 */
	protected AlgorithmParameters algorithmParams;

	/**
	 * Flag whether the cipher mode is set.
	 */
	protected boolean modeSet;

	/**
	 * Flag whether the padding is set.
	 */
	protected boolean paddingSet;

	/**
	 * The mechanism needed by the cipher.
	 */
	protected Mechanism[] mechanisms;

	/**
	 * Info objects for the mechanism needed by the cipher.
	 */
	protected MechanismInfo[][] mechanismInfos;

	/**
	 * A key template for unwrapped keys. If it is not set, the unwrap method
	 * creates a template from the type and algorithm of the wrapped key.
	 */
	protected Key keyTemplate;

	/**
	 * When set with the user role, unwrap mode logs the user in with its PIN before unwrapping.
	 */
	protected PKCS11Spec tokenSpec;

	/**
	 * The mechanism field is already filled by its initializer when this body runs.
	 */
	protected PKCS11Cipher() {
		// nothing to do
	}

	protected Mechanism[] getMechanisms() {
		if (this.mechanisms == null) {
			// Cloned so that clearing the parameters leaves the mechanism used for operations
			// untouched. Only the mechanism type matters for the support check. The array is built
			// on first call and cached, so later mode or padding changes do not rebuild it.
			Mechanism mechanism = (Mechanism) this.getMechanism().clone();
			mechanism.setParameters(null);

			this.mechanisms = new Mechanism[]{
					mechanism
			};
		}
		return this.mechanisms;
	}

	protected MechanismInfo[][] getMechanismInfos() {
		if (this.mechanismInfos == null) {

			MechanismInfo encryptInfo = new MechanismInfo();
			encryptInfo.setEncrypt(true);

			MechanismInfo decryptInfo = new MechanismInfo();
			decryptInfo.setDecrypt(true);

			MechanismInfo wrapInfo = new MechanismInfo();
			wrapInfo.setWrap(true);

			MechanismInfo unwrapInfo = new MechanismInfo();
			unwrapInfo.setUnwrap(true);

			// One row for the single entry of getMechanisms(). Each info object sets one feature
			// flag: encrypt, decrypt, wrap and unwrap.
			this.mechanismInfos = new MechanismInfo[][]{
					{
							encryptInfo,
							decryptInfo,
							wrapInfo,
							unwrapInfo
					}
			};
		}

		return this.mechanismInfos;
	}

	/**
	 * A TokenException while querying the token counts as unsupported instead of propagating.
	 */
	public boolean isSupportedBy(TokenManager tokenManager) {
		try {

			return tokenManager.isMechanismFeatureSupported(this.getMechanisms(), this.getMechanismInfos());

		} catch (TokenException ex) {
			return false;
		}
	}

	/**
	 * Called with the key this cipher is initialized with.
	 *
	 * @param key
	 *        The PKCS#11 provider key.
	 * @return the key size in bits.
	 */
	protected abstract int getTokenKeySize(java.security.Key key);

	protected int engineDoFinal(final byte[] input, final int inputOffset, final int inputLength, final byte[] output, final int outputOfs)
			throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
		// Software delegation is rechecked on every call. Disabling it after init makes the next
		// call on a delegated cipher throw.
		if (this.delegated) {
			if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
				throw new IAIKPkcs11Exception("The current key is not a key of this provider, but software delegation is disabled.");
			}

			return this.delegateCipher.doFinal(input, inputOffset, inputLength, output, outputOfs);
		} else {
			return this.doFinalToBuffer(input, inputOffset, inputLength, output, outputOfs);
		}
	}

	/**
	 * (non-Javadoc)
	 *
	 * @param input
	 *        the input buffer
	 * @param inputLength
	 *        the input length
	 * @param output
	 *        the buffer for the result
	 * @return the number of bytes stored in <code>output</code>
	 */
	protected int doFinalToBuffer(final byte[] input, final int inputOffset, final int inputLength, final byte[] output, final int outputOfs)
			throws ShortBufferException {
		if (!this.initialized || (this.iaikKey == null)) {
			throw new IllegalStateException("Cipher not initialized.");
		}

		if (!this.operationReady) {
			try {
				this.initializeCipher();
			} catch (InvalidKeyException ex) {
				throw new IAIKPkcs11Exception("Could not reinitialize PKCS#11 cipher for next cipher operation: " + ex.toString());
			} catch (InvalidAlgorithmParameterException ex) {
				throw new IAIKPkcs11Exception("Could not reinitialize PKCS#11 cipher for next cipher operation: " + ex.toString());
			}
		}

		// operation mode = encrypt or decrypt
		byte[] result = this.doFinalOnToken(input, inputOffset, inputLength);
		// The token operation has already finished and released its session before the space
		// check. On a short buffer the result is therefore lost. With a null output the length is
		// returned but nothing is copied.
		if ((result != null) && (output != null)) {
			if ((output.length - outputOfs) >= result.length) {
				System.arraycopy(result, 0, output, outputOfs, result.length);
			} else {
				// output is too short
				throw new ShortBufferException("Output is " + result.length + "bytes long." +
						"The given buffer has only place for " + (output.length - outputOfs) + "bytes."
				);
			}
		}

		return result != null ? result.length : 0;
	}

	/**
	 * (non-Javadoc)
	 *
	 * @param inBuf
	 *        the input buffer
	 * @param inBufOfs
	 *        the offset of inBuf
	 * @param inBufLen
	 *        the length of inBuf
	 * @return a new buffer with the result
	 */
	protected byte[] engineDoFinal(final byte[] inBuf, final int inBufOfs, final int inBufLen)
			throws IllegalBlockSizeException, BadPaddingException {
		byte[] ret;

		if (this.delegated) {
			if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
				throw new IAIKPkcs11Exception("The current key is not a key of this provider, but software delegation is disabled.");
			}

			// A null input finishes the delegate without further data.
			if (inBuf != null) {
				ret = this.delegateCipher.doFinal(inBuf, inBufOfs, inBufLen);
			} else {
				ret = this.delegateCipher.doFinal();
			}
		} else {
			ret = this.doFinalOnToken(inBuf, inBufOfs, inBufLen);
		}

		return ret;
	}

	/**
	 * (non-Javadoc)
	 *
	 * @param inBuf
	 *        the input buffer
	 * @param inBufOfs
	 *        the offset of inBuf
	 * @param inBufLen
	 *        the length of inBuf
	 * @return a new buffer with the result
	 */
	protected byte[] doFinalOnToken(final byte[] inBuf, final int inBufOfs, final int inBufLen) {
		if (!this.initialized || (this.iaikKey == null)) {
			throw new IllegalStateException("Cipher not initialized.");
		}

		// Requires inBufOfs + inBufLen <= inBuf.length. For example, a 16-byte buffer accepts
		// offset 4 with length 12 but rejects length 13.
		if ((inBuf != null) && ((inBufOfs + inBufLen) > inBuf.length)) {
			throw new IllegalArgumentException("Arguments must satisfy ((inputOffset + inputLength) <= input.length).");
		}

		// if cipher has not been initialized for this operation
		if (!this.operationReady) {
			try {
				this.initializeCipher();
			} catch (InvalidKeyException ex) {
				throw new IAIKPkcs11Exception("Could not reinitialize PKCS#11 cipher for next cipher operation: " + ex.toString());
			} catch (InvalidAlgorithmParameterException ex) {
				throw new IAIKPkcs11Exception("Could not reinitialize PKCS#11 cipher for next cipher operation: " + ex.toString());
			}
		}

		byte[] ret = null;
		// if no data has been updated yet
		if (!this.updated && (inBuf != null)) {
			byte[] input;
			// session.encrypt and session.decrypt take a whole array, so only a proper slice is
			// copied. For example, offset 0 with a length equal to inBuf.length passes inBuf
			// itself, while offset 4 and length 8 copy 8 bytes.
			if ((inBufOfs != 0) || (inBufLen != inBuf.length)) {
				input = new byte[inBufLen];
				System.arraycopy(inBuf, inBufOfs, input, 0, inBufLen);
			} else {
				input = inBuf;
			}

			try {
				// operation mode = encrypt or decrypt
				if (this.mode == Cipher.ENCRYPT_MODE) {
					ret = this.session.encrypt(input);
				} else if (this.mode == Cipher.DECRYPT_MODE) {
					ret = this.session.decrypt(input);
				} else {
					throw new UnsupportedOperationException("Method only supported in state encrypt or decrypt.");
				}
				// Cleared before the finally block so releaseSession disposes the session, and the
				// next operation runs initializeCipher again. On a TokenException the flag stays
				// true and the session is closed instead.
				this.operationReady = false;
			} catch (TokenException ex) {
				throw new IAIKPkcs11Exception("Error calculating cipher: " + ex);
			} finally {
				this.releaseSession();
			}

		} else {
			// if we already have updated something ...
			try {
				byte[] head = (inBuf != null) ? this.updateOnToken(inBuf, inBufOfs, inBufLen) : null;

				// operation mode = encrypt or decrypt
				if (this.mode == Cipher.ENCRYPT_MODE) {
					ret = this.session.encryptFinal();
				} else if (this.mode == Cipher.DECRYPT_MODE) {
					ret = this.session.decryptFinal();
				} else {
					throw new UnsupportedOperationException("Method only supported in state encrypt or decrypt.");
				}
				if ((head != null) && (head.length > 0)) {
					byte[] tail = (ret != null) ? ret : new byte[0];
					ret = new byte[head.length + tail.length];
					System.arraycopy(head, 0, ret, 0, head.length);
					System.arraycopy(tail, 0, ret, head.length, tail.length);
				}
				this.operationReady = false;
			} catch (TokenException ex) {
				throw new IAIKPkcs11Exception("Error finalizing cipher: " + ex);
			} finally {
				this.releaseSession();
			}
		}

		return ret;
	}

	/**
	 * (non-Javadoc)
	 *
	 * @return the block size or -1
	 */
	protected int engineGetBlockSize() {
		if (this.delegated) {
			if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
				throw new IAIKPkcs11Exception("The current key is not a key of this provider, but software delegation is disabled.");
			}

			return this.delegateCipher.getBlockSize();
		} else {
			return this.getDefaultBlockSize();
		}
	}

	/**
	 * Get the block size of this PKCS#11 cipher object.
	 *
	 * @return the block size or -1 if unknown.
	 */
	protected int getDefaultBlockSize() {
		// -1 tells callers the block size is unknown.
		return -1;
	}

	/**
	 * (non-Javadoc)
	 *
	 * @return the IV or <code>null</code>
	 */
	protected byte[] engineGetIV() {
		if (this.delegated) {
			if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
				throw new IAIKPkcs11Exception("The current key is not a key of this provider, but software delegation is disabled.");
			}

			return this.delegateCipher.getIV();
		} else {
			return this.getDefaultIV();
		}
	}

	/**
	 * Get the IV of this PKCS#11 cipher object.
	 *
	 * @return the IV or <code>null</code> if none or unknown.
	 */
	protected byte[] getDefaultIV() {
		return null;
	}

	/**
	 * (non-Javadoc)
	 *
	 * @param key
	 *        the key
	 * @return the maximal key size
	 */
	protected int engineGetKeySize(final java.security.Key key) throws InvalidKeyException {
		if (key instanceof IAIKPKCS11Key) {
			return this.getKeySizeOnToken(key);
		} else if (key instanceof SecretKey) {
			byte[] data = key.getEncoded();
			if (data == null) {
				throw new InvalidKeyException("Cannot determine size of software secret key. Key encoding is null.");
			}

			// Encoded length in bytes times eight. For example, a 16-byte encoding gives 128 bits.
			return data.length << 3;
		} else {
			throw new InvalidKeyException("Cannot determine size of software key.");
		}
	}

	/**
	 * Get the size of the given key as PKCS#11 token object.
	 *
	 * @param key
	 *        The key to get the size for.
	 * @return The key size or -1, if size not known.
	 */
	protected int getKeySizeOnToken(final java.security.Key key) {
		return -1;
	}

	/**
	 * (non-Javadoc)
	 *
	 * @param inputLen
	 *        the input length
	 * @return the output length
	 */
	protected int engineGetOutputSize(final int inputLen) {
		if (this.delegated) {
			if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
				throw new IAIKPkcs11Exception("The current key is not a key of this provider, but software delegation is disabled.");
			}

			return this.delegateCipher.getOutputSize(inputLen);
		} else {
			return this.getTokenOutputSize(inputLen);
		}
	}

	/**
	 * Get the output size of this PKCS#11 cipher object for the given input
	 * length.
	 *
	 * @param inputLen
	 *        The input length
	 * @return The output size or -1, if size not known.
	 */
	protected int getTokenOutputSize(final int inputLen) {
		return -1;
	}

	/**
	 * (non-Javadoc)
	 *
	 * @return the AlgorithmParameters or <code>null</code> if none.
	 */
	protected AlgorithmParameters engineGetParameters() {
		if (this.delegated) {
			if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
				throw new IAIKPkcs11Exception("The current key is not a key of this provider, but software delegation is disabled.");
			}

			return this.delegateCipher.getParameters();
		} else {
			return this.getDefaultParameters();
		}
	}

	/**
	 * Get the AlgorithmParameters for this PKCS#11 cipher object.
	 * <p>
	 * default: If the algorithm parameters has been initialized in the engine
	 * initialization, we return them here. Otherwise null.
	 *
	 * @return the AlgorithmParameters or <code>null</code> if none.
	 */
	protected AlgorithmParameters getDefaultParameters() {
		return this.algorithmParams;
	}

	/**
	 * (non-Javadoc)
	 *
	 * @param opmode
	 *        the operation mode
	 * @param callerKey
	 *        the key
	 * @param random
	 *        the randomness source
	 */
	protected void engineInit(final int opmode, final java.security.Key callerKey, final SecureRandom random) throws InvalidKeyException {
		// The global key handler may substitute the key. Delegation is decided on the key it
		// returns, not on the caller's key.
		java.security.Key key = IAIKPkcs11.getGlobalKeyHandler().handleCipherKey(this.getAlgorithmName(), opmode, callerKey);

		if (key instanceof IAIKPKCS11Key) {
			// The delegated flag changes only after token initialization succeeds. If
			// initialization throws, the previous value stays.
			this.initWithRandom(opmode, key, random);
			this.delegated = false;
		} else {
			if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
				throw new InvalidKeyException("The current key is not a key of this provider, but software delegation is disabled.");
			}

			// The delegate is created once and reused by later inits. Its transformation is fixed
			// by the mode and padding set when it was created.
			if (this.delegateCipher == null) {
				this.initDelegate();
			}
			this.delegateCipher.init(opmode, key, random);
			this.delegated = true;
		}
	}

	/**
	 * Initialize the cipher object with a random seed.
	 *
	 * @param opmode
	 *        the operation mode
	 * @param key
	 *        the key
	 * @param random
	 *        the randomness source
	 */
	protected void initWithRandom(final int opmode, final java.security.Key key, final SecureRandom random) throws InvalidKeyException {
		try {
			this.initOnToken(opmode, key, null, random);
		} catch (InvalidAlgorithmParameterException ex) {
			throw new IAIKPkcs11Exception(ex.toString());
		}
	}

	/**
	 * (non-Javadoc)
	 *
	 * @param opmode
	 *        the operation mode
	 * @param callerKey
	 *        the key
	 * @param params
	 *        the inital parameters
	 * @param random
	 *        the randomness source
	 */
	protected void engineInit(final int opmode, final java.security.Key callerKey, final AlgorithmParameters params, final SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		java.security.Key key = IAIKPkcs11.getGlobalKeyHandler().handleCipherKey(this.getAlgorithmName(), opmode, callerKey);

		if (key instanceof IAIKPKCS11Key) {
			this.initWithParams(opmode, key, params, random);
			this.delegated = false;
		} else {
			if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
				throw new InvalidKeyException("The current key is not a key of this provider, but software delegation is disabled.");
			}

			if (this.delegateCipher == null) {
				this.initDelegate();
			}
			this.delegateCipher.init(opmode, key, params, random);
			this.delegated = true;
		}
	}

	/**
	 * Initialize the cipher object with given parameters.
	 *
	 * @param opmode
	 *        the operation mode
	 * @param key
	 *        the key
	 * @param params
	 *        the inital parameters
	 * @param random
	 *        the randomness source
	 */
	protected void initWithParams(final int opmode, final java.security.Key key, final AlgorithmParameters params, final SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		this.initOnToken(opmode, key, null, random);
	}

	/**
	 * (non-Javadoc)
	 *
	 * @param opmode
	 *        the operation mode
	 * @param callerKey
	 *        the key
	 * @param params
	 *        the inital parameters
	 * @param random
	 *        the randomness source
	 */
	protected void engineInit(final int opmode, final java.security.Key callerKey, final AlgorithmParameterSpec params, final SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		java.security.Key key = IAIKPkcs11.getGlobalKeyHandler().handleCipherKey(this.getAlgorithmName(), opmode, callerKey);

		if (key instanceof IAIKPKCS11Key) {
			this.initOnToken(opmode, key, params, random);
			this.delegated = false;
		} else {
			if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
				throw new InvalidKeyException("The current key is not a key of this provider, but software delegation is disabled.");
			}

			// Unlike the other engineInit variants, the flag is set before the delegate is
			// initialized. It therefore stays true if initDelegate or init throws.
			this.delegated = true;
			if (this.delegateCipher == null) {
				this.initDelegate();
			}
			this.delegateCipher.init(opmode, key, params, random);
		}
	}

	/**
	 * Initialize this PKCS#11 cipher object.
	 *
	 * @param opmode
	 *        the operation mode
	 * @param key
	 *        the key
	 * @param params
	 *        the inital parameters
	 * @param random
	 *        the randomness source
	 */
	protected void initOnToken(final int opmode, final java.security.Key key, final AlgorithmParameterSpec params, final SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		// Wrap and unwrap modes are accepted as well as encrypt and decrypt. Any other mode is
		// rejected before any state changes.
		if ((opmode != Cipher.ENCRYPT_MODE) &&
				(opmode != Cipher.DECRYPT_MODE) &&
				(opmode != Cipher.UNWRAP_MODE) &&
				(opmode != Cipher.WRAP_MODE)) {
			throw new IAIKPkcs11Exception("Unknown operation mode: " + opmode);
		}

		// The mechanism is fetched again so that a mode and padding set after construction take
		// effect. Null means the combination has no mechanism.
		this.mechanism = this.getMechanism();

		if (this.mechanism == null) {
			throw new IAIKPkcs11Exception("This cipher object has not been initialized corretly.");
		}
		this.mode = opmode;
		// Every caller reaches this point only after an instanceof IAIKPKCS11Key check.
		this.iaikKey = (IAIKPKCS11Key) key;
		Key keyObject = this.iaikKey.getKeyObject();

		// Gives the subclass the key before the token operation starts.
		this.getTokenKeySize(this.iaikKey);
		this.keyObject = keyObject;

		// Starts the token operation immediately, so a key the token rejects fails at init time.
		this.activate();
	}

	/**
	 * Initialize the delegate cipher.
	 */
	protected void initDelegate() {
		DelegateProvider delegateProvider = this.getDelegateProvider();

		String algorithm = this.getTransformationName();

		this.delegateCipher = delegateProvider.getCipher(algorithm);
		if (this.delegateCipher == null) {
			throw new IAIKPkcs11Exception("Could not get delegate cipher engine for " + algorithm);
		}
	}

	/**
	 * Get the name of the algorithm.
	 *
	 * @return The name of the algorithm.
	 */
	protected abstract String getAlgorithmName();

	/**
	 * Get the transformation name of this cipher.
	 *
	 * @return The transformation name of this cipher.
	 */
	protected String getTransformationName() {
		String algorithm = this.getAlgorithmName();

		if ((this.cipherMode != null) && (this.padding != null)) {
			// Capacity is algorithm plus mode plus padding plus two slashes. For example,
			// "AES/CBC/PKCS5Padding" gives 3 + 3 + 12 + 2 = 20. Without both a mode and a padding,
			// only the algorithm name is used.
			StringBuffer buffer = new StringBuffer(algorithm.length() + this.cipherMode.length() + this.padding.length() + 2);
			buffer.append(algorithm);
			buffer.append('/');
			buffer.append(this.cipherMode);
			buffer.append('/');
			buffer.append(this.padding);

			algorithm = buffer.toString();
		}
		return algorithm;
	}

	protected void acquireSession() {
		// try to get a session
		try {
			this.tokenManager = this.iaikKey.getTokenManager();
			if (this.session == null) {
				// An existing session is reused. It is null after every releaseSession, so each
				// operation normally gets a new one.
				this.session = this.tokenManager.getSession(this.mode == Cipher.UNWRAP_MODE);
			}

			// assure authorization for this session
			this.tokenManager.makeAuthorizedSession(this.session, null);
		} catch (TokenException ex) {
			throw new IAIKPkcs11Exception(ex.toString());
		}
	}

	/**
	 * Start encryption/decryption with the current session.
	 */
	protected void initializeCipher() throws InvalidKeyException, InvalidAlgorithmParameterException {
		/*
		* if (this.session == null) - acquire a new session - assure the session
		* is authorized
		*/
		this.acquireSession();

		try {
			// Only encrypt and decrypt start a token operation here. Wrap and unwrap pass the
			// mechanism and key with each call. For unwrap, the user is logged in when a token
			// spec asks for the user role.
			if (this.mode == Cipher.DECRYPT_MODE) {
				this.session.decryptInit(this.mechanism, this.iaikKey.getKeyObject());
			} else if (this.mode == Cipher.ENCRYPT_MODE) {
				this.session.encryptInit(this.mechanism, this.iaikKey.getKeyObject());
			} else if (this.mode == Cipher.UNWRAP_MODE) {
				// no initialization need here, as unwrap will do it itself
				if ((this.tokenSpec != null) && this.tokenSpec.isUseUserRole()) {
					// login user
					this.tokenManager.loginUser(this.tokenSpec.getPin());
				}
			} else if (this.mode == Cipher.WRAP_MODE) {
				// no initialization need here, as wrap will do it itself
			}
		} catch (TokenException ex) {
			// On failure, updated and operationReady keep their old values.
			throw new InvalidKeyException("Error initializing the PKCS#11 cipher: " + ex.toString());
		}
		// A freshly started operation has had no update, so the next doFinal may use the
		// single-part call.
		this.updated = false;
		this.operationReady = true;
	}

	/**
	 * Finish the actual cipher operation on the token by releasing the session
	 * that is currently used.
	 */
	protected void releaseSession() {
		// A session still marked ready for an operation is closed; otherwise it is disposed.
		// Either way the field is cleared, so the next acquireSession gets a new session from the
		// token manager.
		if (this.operationReady) { // if still initialized for this operation
			this.operationReady = false;
			this.tokenManager.closeSession(this.session);
			this.session = null;
		} else {
			// the session has not been initialized for a new cipher operation,
			// so it cannot be reused
			this.operationReady = false;
			this.tokenManager.disposeSession(this.session);
			this.session = null;
		}
	}

	/**
	 * Activate this cipher.
	 */
	protected void activate() throws InvalidKeyException, InvalidAlgorithmParameterException {
		// initialized is set only after initializeCipher succeeds. A failed init leaves the cipher
		// unusable for doFinal and update. An operation still active from an earlier init is ended
		// first, as its session could not start another one.
		if (this.operationReady) {
			this.releaseSession();
		}
		this.initializeCipher();
		this.initialized = true;
	}

	/**
	 * (non-Javadoc)
	 *
	 * @param modeString
	 *        the cipher mode name
	 */
	protected void engineSetMode(final String modeString) throws NoSuchAlgorithmException {
		if (!this.isModeSupported(modeString)) {
			throw new NoSuchAlgorithmException("Mode not supported: " + modeString);
		}

		this.cipherMode = modeString;
		this.modeSet = true;
	}

	/**
	 * Check whether the cipher mode (feedback mode) is supported.
	 *
	 * @param mode
	 *        The feedback mode name.
	 * @return <code>true</code> if the feedback mode is supported, <code>false</code> otherwise.
	 */
	protected abstract boolean isModeSupported(String mode);

	/**
	 * (non-Javadoc)
	 *
	 * @param padding
	 *        the padding scheme name
	 */
	protected void engineSetPadding(final String padding) throws NoSuchPaddingException {
		if (!this.isPaddingSupported(padding)) {
			throw new NoSuchPaddingException("Padding not supported: " + padding);
		}

		this.padding = padding;
		this.paddingSet = true;

		// Checked after storing the padding because the mechanism depends on both mode and
		// padding. On failure the padding stays set.
		if (this.getMechanism() == null) {
			throw new NoSuchPaddingException("Padding not supported with this mode: " + this.cipherMode + "/" + padding);
		}
	}

	/**
	 * Check whether the given padding scheme is supported.
	 *
	 * @param padding
	 *        The padding scheme name.
	 * @return <code>true</code> if the padding scheme is supported, <code>false</code> otherwise.
	 */
	protected abstract boolean isPaddingSupported(String padding);

	/**
	 * (non-Javadoc)
	 *
	 * @param input
	 *        the input buffer
	 * @param inputOffset
	 *        the offset in input
	 * @param inputLength
	 *        the input length
	 * @return the new buffer with the result
	 */
	protected byte[] engineUpdate(final byte[] input, final int inputOffset, final int inputLength) {
		if (this.delegated) {
			if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
				throw new IAIKPkcs11Exception("The current key is not a key of this provider, but software delegation is disabled.");
			}

			return this.delegateCipher.update(input, inputOffset, inputLength);
		} else {
			return this.updateOnToken(input, inputOffset, inputLength);
		}
	}

	/**
	 * Update cipher operation with given data.
	 *
	 * @param input
	 *        The data to update.
	 * @param inputOffset
	 *        The offset of the data in input.
	 * @param inputLength
	 *        The length of the data.
	 * @return The data returned by the cipher for the update operation.
	 */
	protected byte[] updateOnToken(final byte[] input, final int inputOffset, final int inputLength) {
		if (!this.initialized || (this.iaikKey == null)) {
			throw new IllegalStateException("Cipher not initialized.");
		}

		// if cipher has not been initialized for this operation
		if (!this.operationReady) {
			try {
				this.initializeCipher();
			} catch (InvalidKeyException ex) {
				this.releaseSession();
				throw new IAIKPkcs11Exception("Could not reinitialize PKCS#11 cipher for next cipher operation: " + ex.toString());
			} catch (InvalidAlgorithmParameterException ex) {
				this.releaseSession();
				throw new IAIKPkcs11Exception("Could not reinitialize PKCS#11 cipher for next cipher operation: " + ex.toString());
			}
		}

		if (input == null) {
			throw new NullPointerException("Argument \"data\" must not be null.");
		}

		if ((inputOffset + inputLength) > input.length) {
			throw new IllegalArgumentException("Arguments must satisfy ((offset + length) <= data.length).");
		}

		byte[] in;
		if ((inputOffset != 0) || (inputLength != input.length)) {
			in = new byte[inputLength];
			System.arraycopy(input, inputOffset, in, 0, inputLength);
		} else {
			in = input;
		}
		byte[] ret;

		try {
			// operation mode = encrypt or decrypt
			if (this.mode == Cipher.ENCRYPT_MODE) {
				ret = this.session.encryptUpdate(in);
			} else if (this.mode == Cipher.DECRYPT_MODE) {
				ret = this.session.decryptUpdate(in);
			} else {
				throw new UnsupportedOperationException("Method only supported in state encrypt or decrypt.");
			}
		} catch (TokenException ex) {
			// A failed update aborts the token operation, so the session is released and the next
			// call starts over.
			this.releaseSession();
			throw new IAIKPkcs11Exception("Error updating cipher: " + ex);
		}

		// From now on doFinal must finish through encryptFinal or decryptFinal, not the
		// single-part call.
		this.updated = true;

		return ret;
	}

	/**
	 * (non-Javadoc)
	 *
	 * @param input
	 *        the input buffer
	 * @param inputOffset
	 *        the offset in input buffer
	 * @param inputLength
	 *        the input length
	 * @param output
	 *        the output buffer
	 * @param outputOffset
	 *        the output offset
	 * @return the bytes stored in output buffer
	 */
	protected int engineUpdate(final byte[] input, final int inputOffset, final int inputLength, final byte[] output, final int outputOffset)
			throws ShortBufferException {
		if (this.delegated) {
			if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
				throw new IAIKPkcs11Exception("The current key is not a key of this provider, but software delegation is disabled.");
			}

			// update data
			return this.delegateCipher.update(input, inputOffset, inputLength, output, outputOffset);
		} else {
			// update data
			return this.updateToBuffer(input, inputOffset, inputLength, output, outputOffset);
		}
	}

	/**
	 * Update cipher operation with given data and write the result to the
	 * specified output buffer.
	 *
	 * @param input
	 *        The data to update.
	 * @param inputOffset
	 *        The offset of the data in input.
	 * @param inputLength
	 *        The length of the data.
	 * @param output
	 *        The buffer to write the result to.
	 * @param outputOffset
	 *        The offset where to start storing the result.
	 * @return The number of bytes stored in output.
	 */
	protected int updateToBuffer(final byte[] input, final int inputOffset, final int inputLength, final byte[] output, final int outputOffset)
			throws ShortBufferException {
		if (!this.initialized || (this.iaikKey == null)) {
			throw new IllegalStateException("Cipher not initialized.");
		}

		if (input == null)
			throw new NullPointerException("Argument \"data\" must not be null.");

		int nrOfReturnedBytes = 0;

		byte[] updatedData = this.updateOnToken(input, inputOffset, inputLength);

		// copy the data to the output buffer
		if ((updatedData != null) && (output != null)) {
			// A null output returns the produced length without copying. The check runs after the
			// token update, so on ShortBufferException the produced bytes are not kept.
			if ((output.length - outputOffset) >= updatedData.length) {
				System.arraycopy(updatedData, 0, output, outputOffset, updatedData.length);
			} else {
				// output is too short
				throw new ShortBufferException("Output is " + updatedData.length + "bytes long." +
						"The given buffer has only place for " + (output.length - outputOffset) + "bytes."
				);
			}
		}

		this.updated = true;

		if (null != updatedData) {
			nrOfReturnedBytes = updatedData.length;
		}

		return nrOfReturnedBytes;
	}

	/**
	 * (non-Javadoc)
	 *
	 * @param wrappedKey
	 *        the wrapped key
	 * @param wrappedKeyAlgorithm
	 *        the algorithm name of the wrapped key
	 * @param wrappedKeyType
	 *        the type of the wrapped key
	 * @return the unwrapped key
	 */
	protected java.security.Key engineUnwrap(final byte[] wrappedKey, final String wrappedKeyAlgorithm, final int wrappedKeyType)
			throws InvalidKeyException, NoSuchAlgorithmException {
		java.security.Key key;

		if (this.delegated) {
			if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
				throw new IAIKPkcs11Exception("The current key is not a key of this provider, but software delegation is disabled.");
			}

			key = this.delegateCipher.unwrap(wrappedKey, wrappedKeyAlgorithm, wrappedKeyType);
		} else {
			key = this.unwrapOnToken(wrappedKey, wrappedKeyAlgorithm, wrappedKeyType);
		}

		return key;
	}

	/**
	 * Unwrap the given key with this cipher object.
	 * <p>
	 * The method is only supported in the <code>UNWRAP_MODE</code>.
	 *
	 * @param wrappedKey
	 *        The key value to unwrap.
	 * @param wrappedKeyAlgorithm
	 *        The algorithm name of the key to unwrap.
	 * @param wrappedKeyType
	 *        The type of the key to unwrap, which is <code>Cipher.SECRET_KEY</code> for
	 *        secret key, <code>Cipher.PRIVATE_KEY</code> for private or
	 *        <code>Cipher.PUBLIC_KEY</code> for public key.
	 * @return A reconstructed key.
	 */
	protected java.security.Key unwrapOnToken(final byte[] wrappedKey, final String wrappedKeyAlgorithm, final int wrappedKeyType)
			throws InvalidKeyException, NoSuchAlgorithmException {
		if (!this.initialized || (this.iaikKey == null)) {
			throw new IllegalStateException("Cipher not initialized.");
		}

		if (wrappedKey == null) {
			throw new NullPointerException("Argument \"wrappedKey\" must not be null.");
		}

		// operation mode
		if (this.mode == Cipher.UNWRAP_MODE) {
			// if cipher has not been initialized for this operation
			if (!this.operationReady) {
				try {
					this.initializeCipher();
				} catch (InvalidKeyException ex) {
					this.releaseSession();
					throw new IAIKPkcs11Exception("Could not reinitialize PKCS#11 cipher for next cipher operation: " + ex.toString());
				} catch (InvalidAlgorithmParameterException ex) {
					this.releaseSession();
					throw new IAIKPkcs11Exception("Could not reinitialize PKCS#11 cipher for next cipher operation: " + ex.toString());
				}
			}
		} else {
			throw new UnsupportedOperationException("Method only supported in state unwrap.");
		}

		iaik.pkcs.pkcs11.objects.Object keyTemplate;

		// Without a configured template, the new key's class comes from wrappedKeyType and its key
		// type from the wrapped key's algorithm name. Any other wrappedKeyType gives a null
		// template.
		if (null == this.keyTemplate) {
			// if no key template set, we set it depending on wrapped key type
			switch (wrappedKeyType) {
				case Cipher.PUBLIC_KEY:
					keyTemplate = new GenericTemplate();
					LongAttribute objectClassAttribute = new LongAttribute(Attribute.CLASS);
					objectClassAttribute.setLongValue(iaik.pkcs.pkcs11.objects.Object.ObjectClass.PUBLIC_KEY);
					((GenericTemplate) keyTemplate).addAttribute(objectClassAttribute);
					break;
				case Cipher.PRIVATE_KEY:
					keyTemplate = new GenericTemplate();
					objectClassAttribute = new LongAttribute(Attribute.CLASS);
					objectClassAttribute.setLongValue(iaik.pkcs.pkcs11.objects.Object.ObjectClass.PRIVATE_KEY);
					((GenericTemplate) keyTemplate).addAttribute(objectClassAttribute);
					break;
				case Cipher.SECRET_KEY:
					keyTemplate = new GenericTemplate();
					objectClassAttribute = new LongAttribute(Attribute.CLASS);
					objectClassAttribute.setLongValue(iaik.pkcs.pkcs11.objects.Object.ObjectClass.SECRET_KEY);
					((GenericTemplate) keyTemplate).addAttribute(objectClassAttribute);
					break;
				default:
					keyTemplate = null;
			}

			if (keyTemplate != null) {
				// we know the key class for the new key
				// now get the key type from the wrapped key algorithm
				Long algorithmCode = IAIKPKCS11Key.getAlgorithmCode(wrappedKeyAlgorithm);
				LongAttribute keyTypeAttribute = new LongAttribute(Attribute.KEY_TYPE);
				keyTypeAttribute.setLongValue(algorithmCode);
				((GenericTemplate) keyTemplate).addAttribute(keyTypeAttribute);

			}
		} else {
			// A configured template is used as is, regardless of wrappedKeyType and
			// wrappedKeyAlgorithm.
			keyTemplate = this.keyTemplate;
		}

		Key unwrappedKey;
		try {
			// A wrapped key named "TlsRsaPremasterSecret" is decrypted rather than unwrapped, and
			// comes back as a SecretKeySpec holding the decrypted bytes, not as a token object.
			// This path needs a non-null template, so it needs a set keyTemplate or a public,
			// private or secret wrappedKeyType.
			if ((keyTemplate != null) && wrappedKeyAlgorithm.equalsIgnoreCase("TlsRsaPremasterSecret")) {
				this.session.decryptInit(this.mechanism, this.iaikKey.getKeyObject());
				byte[] decryptedData = this.session.decrypt(wrappedKey);
				this.releaseSession();
				return new SecretKeySpec(decryptedData, wrappedKeyAlgorithm);
			} else {
				unwrappedKey = this.session.unwrapKey(
					  this.mechanism,
					  this.iaikKey.getKeyObject(),
					  wrappedKey,
					  keyTemplate
				);
			}
		} catch (PKCS11Exception ex) {
			this.releaseSession();

			// PKCS#11 return codes are mapped to the JCE exceptions callers expect. Any other code
			// becomes IAIKPkcs11Exception.
			if (ex.getErrorCode() == PKCS11Constants.CKR_MECHANISM_INVALID) {
				throw new NoSuchAlgorithmException("Token does not support this algorithm: " + ex);
			} else if (ex.getErrorCode() == PKCS11Constants.CKR_WRAPPED_KEY_INVALID) {
				throw new InvalidKeyException("Token does not support the algorithm of the wrapped key: " + ex);
			} else {
				throw new IAIKPkcs11Exception("Error unwrapping key: " + ex);
			}
		} catch (TokenException ex) {
			this.releaseSession();
			throw new IAIKPkcs11Exception("Error unwrapping key: " + ex);
		}

		// now handle the unwrapped key
		IAIKPKCS11Key key;
		// The token object is wrapped in the provider key class matching its object class.
		// Anything else is rejected after releasing the session.
		if (unwrappedKey instanceof PrivateKey) {
			key = IAIKPKCS11Key.create(this.tokenManager, unwrappedKey);
		} else if (unwrappedKey instanceof PublicKey) {
			key = IAIKPKCS11PublicKey.create(this.tokenManager, (PublicKey) unwrappedKey);
		} else if (unwrappedKey instanceof iaik.pkcs.pkcs11.objects.SecretKey) {
			key = IAIKPKCS11SecretKey.create(this.tokenManager, (iaik.pkcs.pkcs11.objects.SecretKey) unwrappedKey);
		} else {
			this.releaseSession();
			throw new InvalidKeyException("This type of PKCS#11 key cannot be handled: " + unwrappedKey);
		}

		// check whether we have a persistent key
		if (!unwrappedKey.getToken().getBooleanValue()) {
			key.setSession(this.session);
			this.operationReady = false;
		}

		this.releaseSession();
		// A new key object now exists on the token, so key stores are told to refresh.
		this.tokenManager.notifyKeyStores();
		return key;
	}

	/**
	 * (non-Javadoc)
	 *
	 * @param key
	 *        the key to wrap
	 * @return the wrapped key
	 */
	protected byte[] engineWrap(final java.security.Key key) throws IllegalBlockSizeException, InvalidKeyException {
		byte[] wrappedKey;

		if (this.delegated) {
			if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
				throw new InvalidKeyException("The current key is not a key of this provider, but software delegation is disabled.");
			}

			wrappedKey = this.delegateCipher.wrap(key);
		} else {
			wrappedKey = this.wrapOnToken(key);
		}

		return wrappedKey;
	}

	/**
	 * Attempt to wrap the given key with this cipher object.
	 * <p>
	 * The method is only supported in the <code>WRAP_MODE</code>.
	 *
	 * @param key
	 *        The key to wrap.
	 * @return The wrapped key.
	 */
	protected byte[] wrapOnToken(final java.security.Key key) throws InvalidKeyException {
		if (!this.initialized || (this.iaikKey == null)) {
			throw new IllegalStateException("Cipher not initialized.");
		}

		if (key == null) {
			throw new NullPointerException("Argument \"key\" must not be null.");
		}

		Key keyObject;
		// Only provider keys can be wrapped, because the token wraps by object handle.
		if (key instanceof IAIKPKCS11Key) {
			// ok nothing to do
		} else {
			throw new InvalidKeyException("Argument key must be of instance iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key.");
		}

		// if cipher has not been initialized for this operation
		if (!this.operationReady) {
			try {
				this.initializeCipher();
			} catch (InvalidKeyException ex) {
				this.releaseSession();
				throw new IAIKPkcs11Exception("Could not reinitialize PKCS#11 cipher for next cipher operation: " + ex.toString());
			} catch (InvalidAlgorithmParameterException ex) {
				this.releaseSession();
				throw new IAIKPkcs11Exception("Could not reinitialize PKCS#11 cipher for next cipher operation: " + ex.toString());
			}
		}

		// get the key object
		keyObject = ((IAIKPKCS11Key) key).getKeyObject();
		byte[] wrappedKey;
		// operation mode
		try {
			// The mode is checked after the operation is prepared. The finally block releases the
			// session in every case.
			if (this.mode == Cipher.WRAP_MODE) {
				wrappedKey = this.session.wrapKey(this.mechanism, this.iaikKey.getKeyObject(), keyObject);
			} else {
				throw new UnsupportedOperationException("Method only supported in state wrap.");
			}
		} catch (TokenException ex) {
			throw new IAIKPkcs11Exception("Error wrapping key: " + ex);
		} finally {
			this.releaseSession();
		}
		return wrappedKey;
	}

	/**
	 * Create a new mechanism object of the type used by this cipher engine.
	 *
	 * @return A new mechanism object.
	 */
	protected abstract Mechanism createMechanism();

	/**
	 * Get the mechanism of this cipher object.
	 *
	 * @return The mechanism.
	 */
	protected abstract Mechanism getMechanism();

	/**
	 * Finalize this cipher object.
	 */
	protected void finalize() throws Throwable {
		// Returns a session still held when the cipher is collected without finishing an
		// operation.
		if (this.session != null) {
			this.releaseSession();
		}
		super.finalize();
	}

	DelegateProvider getDelegateProvider() {
		// Once acquireSession has bound a token manager, its provider supplies the delegate.
		// Before that, the global delegate provider does.
		if (this.tokenManager != null) {
			return this.tokenManager.getProvider().getDelegateProvider();
		} else {
			return IAIKPkcs11.getGlobalDelegateProvider();
		}
	}

}
