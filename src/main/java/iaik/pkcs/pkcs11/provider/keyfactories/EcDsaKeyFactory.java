package iaik.pkcs.pkcs11.provider.keyfactories;

import iaik.asn1.ASN;
import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;
import iaik.pkcs.pkcs11.objects.ECDSAPrivateKey;
import iaik.pkcs.pkcs11.objects.ECDSAPublicKey;
import iaik.pkcs.pkcs11.objects.GenericTemplate;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.NonExtractableComponentException;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PrivateKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PublicKey;
import iaik.pkcs.pkcs11.wrapper.Functions;

import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * EC (ECDSA) key factory for PKCS#11 keys.
 *
 * <p>Builds PKCS#11 EC public/private key templates from X.509 / PKCS#8 encoded
 * keys and provides key extraction back to specs. Other key spec types are
 * delegated to an EC-specific factory if the IAIK EC classes are available,
 * which is probed via reflection in {@link #isEcAvailable()}.</p>
 */
public class EcDsaKeyFactory extends PKCS11KeyFactory {

    /** The algorithm name: "ECDSA". */
    protected static String algorithmName = "ECDSA";

    /** The EC public key OID (1.2.840.10045.2.1). */
    protected static final ObjectID ecPublicKeyOid = new ObjectID("1.2.840.10045.2.1");

    /** The EC algorithm ID (id-ecPublicKey). */
    protected static final AlgorithmID ecAlgorithmId = new AlgorithmID(ecPublicKeyOid);

    /** The EC private key version. */
    public static final INTEGER EC_PRIVATE_KEY_VERSION = new INTEGER(1);

    /** Whether the IAIK EC provider is available. */
    private static boolean ecProviderAvailable = false;

    /** Whether the availability probe has been done. */
    private static boolean ecProviderChecked = false;

    /**
     * Check if the IAIK EC classes are available. The result is cached.
     *
     * @return <code>true</code> if the EC classes are available.
     */
    protected static boolean isEcAvailable() {
        // The probe runs only once. Later calls return the cached flag without loading any class
        // again.
        if (!ecProviderChecked) {
            try {
                String javaVersion = System.getProperty("java.version");
                // This is a plain string comparison, so "1.4.2" sorts before "1.5" and counts as
                // too old, while "1.5.0" or "1.8.0" go on to the class probe. A missing property
                // skips the version check.
                if (javaVersion != null && javaVersion.compareTo("1.5") < 0) {
                    // no EC provider for 1.4
                    ecProviderAvailable = false;
                } else {
                    // Only the presence of this class is tested. If loading it fails, EC
                    // delegation counts as unavailable.
                    Class.forName("iaik.security.ec.common.ECParameterSpec");
                    ecProviderAvailable = true;
                }
            } catch (ClassNotFoundException ex) {
                ecProviderAvailable = false;
            } catch (SecurityException ex) {
                // A security manager refusing the property read or the class load is treated as if
                // the class were absent.
                ecProviderAvailable = false;
            }
            ecProviderChecked = true;
        }
        return ecProviderAvailable;
    }

    /** {@inheritDoc} */
    protected String getAlgorithmName() {
        return algorithmName;
    }

    /** {@inheritDoc} */
    protected String getKeyTypeName() {
        return algorithmName;
    }

    /**
     * Create an EC public key from a key spec.
     *
     * <p>Key specs other than X509EncodedKeySpec are delegated to the EC-specific
     * factory if the IAIK EC classes are available.</p>
     *
     * @param keySpec the PKCS#11 key spec with an EncodedKeySpec inside.
     * @return the public key.
     */
    protected PublicKey createPublicKey(KeySpec keySpec) throws InvalidKeySpecException {
        if (keySpec == null) {
            throw new NullPointerException("Argument \"keySpec\" must not be null.");
        }
        if (!(keySpec instanceof PKCS11KeySpec)) {
            throw new IllegalArgumentException(
                    "Argument \"keySpec\" must be of instance iaik.pkcs.pkcs11.provider.keyfactories.PKCS11KeySpec.");
        }
        PublicKey publicKey = null;
        // The spec is kept in a field because buildPublicKey and loginSession read it from there.
        // This instance therefore carries per-call state.
        this.keySpec = (PKCS11KeySpec) keySpec;

        KeySpec providerKeySpec = this.keySpec.getKeySpec();
        if (providerKeySpec instanceof java.security.spec.X509EncodedKeySpec) {
            java.security.spec.X509EncodedKeySpec x509KeySpec = (java.security.spec.X509EncodedKeySpec) providerKeySpec;
            byte[] encodedKey = x509KeySpec.getEncoded();
            byte[] params, point;
            try {
                // The encoding is read as SubjectPublicKeyInfo: component 0 is the algorithm
                // identifier and component 1 is the BIT STRING holding the point.
                ASN1 key = new ASN1(encodedKey);
                AlgorithmID algorithm = new AlgorithmID(key.getComponentAt(0)); // algorithm identifier
                // The curve parameters are stored DER encoded, which is the form the PKCS#11 EC
                // parameters attribute takes.
                params = DerCoder.encode(algorithm.getParameter());
                BIT_STRING bitValue = (BIT_STRING) key.getComponentAt(1);
                // PKCS#11 expects the point as a DER OCTET STRING, so the raw bits are wrapped
                // rather than stored as they are.
                point = DerCoder.encode(new OCTET_STRING((byte[]) bitValue.getValue()));
            } catch (Exception e) {
                // Any parse or cast failure becomes InvalidKeySpecException, including a missing
                // component or a wrong ASN.1 type.
                throw new InvalidKeySpecException("The public key spec could not be parsed: " + e.toString());
            }
            publicKey = buildPublicKey(params, point);
        } else {

            if (isEcAvailable()) {
                // Other spec types go to the class loaded by name here. Any failure while loading,
                // instantiating or converting is reported as InvalidKeySpecException, and the
                // original exception is not attached.
                try {
                    // delegate other key spec types to the EC-specific factory
                    EcDsaKeyFactory ecFactory = (EcDsaKeyFactory) (Class.forName(
                            "iaik.pkcs.pkcs11.provider.keyfactories.PKCS11EcDsaKeyFactory").newInstance());
                    return ecFactory.createPublicKey(keySpec);
                } catch (Throwable ex) {
                    throw new InvalidKeySpecException(
                            "The actual key spec inside the given PKCS11KeySpec must be of type java.security.spec.X509EncodedKeySpec.");
                }
            } else{
                // Without the EC classes, only X.509 encoded public keys are accepted.
                throw new InvalidKeySpecException(
                        "The actual key spec inside the given PKCS11KeySpec must be of type java.security.spec.X509EncodedKeySpec.");
            }
        }

        return publicKey;
    }

    /**
     * Create a public key from the parameters and the public key value (point).
     *
     * @param params the encoded parameters specifying the curve.
     * @param point the encoded public key value.
     * @return the public key.
     */
    protected PublicKey buildPublicKey(byte[] params, byte[] point) throws InvalidKeySpecException {
        ECDSAPublicKey ecPublicKey = new ECDSAPublicKey();
        // Both values must already be DER encoded, as createPublicKey produces them.
        ecPublicKey.getEcdsaParams().setByteArrayValue(params);
        ecPublicKey.getEcPoint().setByteArrayValue(point);

        GenericTemplate keyTemplate = new GenericTemplate();
        // This reads the spec stored by createPublicKey, so the method must only run after that
        // field is set.
        iaik.pkcs.pkcs11.objects.Object otherTemplate = keySpec.getKeyTemplate();
        if (otherTemplate != null) {
            keyTemplate.addAllPresentAttributes(otherTemplate);
        }
        // The EC attributes are added after the caller's template.
        keyTemplate.addAllPresentAttributes(ecPublicKey);

        return (PublicKey) createKeyFromObject(keyTemplate);
    }

    /**
     * Create an EC private key from a key spec.
     *
     * <p>Key specs other than PKCS8EncodedKeySpec are delegated to the EC-specific
     * factory if the IAIK EC classes are available.</p>
     *
     * @param keySpec the PKCS#11 key spec with an EncodedKeySpec inside.
     * @return the private key.
     */
    protected PrivateKey createPrivateKey(KeySpec keySpec) throws InvalidKeySpecException {
        if (keySpec == null) {
            throw new NullPointerException("Argument \"keySpec\" must not be null.");
        }
        if (!(keySpec instanceof PKCS11KeySpec)) {
            throw new IllegalArgumentException(
                    "Argument \"keySpec\" must be of instance iaik.pkcs.pkcs11.provider.keyfactories.PKCS11KeySpec.");
        }
        PrivateKey privateKey = null;
        this.keySpec = (PKCS11KeySpec) keySpec;

        KeySpec providerKeySpec = this.keySpec.getKeySpec();
        if (providerKeySpec instanceof PKCS8EncodedKeySpec) {
            PKCS8EncodedKeySpec pkcs8KeySpec = (PKCS8EncodedKeySpec) providerKeySpec;
            byte[] encodedKey = pkcs8KeySpec.getEncoded();
            byte[] params, value;
            try {
                // The encoding is read as PKCS#8 PrivateKeyInfo. Component 0 is the version, which
                // is not checked. Component 1 is the algorithm identifier. Component 2 is the
                // OCTET STRING holding the encoded ECPrivateKey.
                ASN1 key = new ASN1(encodedKey); // the private key info
                AlgorithmID algorithm = new AlgorithmID(key.getComponentAt(1)); // algorithm identifier
                params = DerCoder.encode(algorithm.getParameter());
                OCTET_STRING privateKeyOctets = (OCTET_STRING) key.getComponentAt(2);
                // the private value
                // as an encoded EC private key structure
                SEQUENCE ecPrivateKey = (SEQUENCE) DerCoder.decode((byte[]) privateKeyOctets.getValue());
                // ECPrivateKey must carry version 1. Any other value is rejected before the key is
                // read.
                INTEGER version = (INTEGER) ecPrivateKey.getComponentAt(0);
                if (!version.getValue().equals(EC_PRIVATE_KEY_VERSION.getValue())) {
                    throw new InvalidKeySpecException("The encoded private key has an invalid version field: " +
                            version.toString());
                }
                // Only the private value is taken, and any further ECPrivateKey components are not
                // read. The curve therefore always comes from the algorithm identifier.
                value = (byte[]) ((OCTET_STRING) ecPrivateKey.getComponentAt(1)).getValue();
            } catch (InvalidKeySpecException e) {
                // The exception is rethrown unchanged so the version message is not wrapped in the
                // generic parse error.
                throw e;
            } catch (Exception e) {
                throw new InvalidKeySpecException("The private key spec could not be parsed: " + e.toString());
            }
            privateKey = buildPrivateKey(params, value);
        } else {

            if (isEcAvailable()) {
                try {
                    // delegate other key spec types to the EC-specific factory
                    EcDsaKeyFactory ecFactory = (EcDsaKeyFactory) (Class.forName(
                            "iaik.pkcs.pkcs11.provider.keyfactories.PKCS11EcDsaKeyFactory").newInstance());
                    return ecFactory.createPrivateKey(keySpec);
                } catch (Throwable ex) {
                    throw new InvalidKeySpecException(
                            "The actual key spec inside the given PKCS11KeySpec must be of type java.security.spec.X509EncodedKeySpec.");
                }
            } else{
            throw new InvalidKeySpecException(
                    "The actual key spec inside the given PKCS11KeySpec must be of type java.security.spec.PKCS8EncodedKeySpec.");
            }
        }
        return privateKey;
    }

    /**
     * Create a private key from the parameters and the private key value.
     *
     * @param params the encoded parameters specifying the curve.
     * @param value the private key value.
     * @return the private key.
     */
    protected PrivateKey buildPrivateKey(byte[] params, byte[] value) throws InvalidKeySpecException {
        ECDSAPrivateKey ecPrivateKey = new ECDSAPrivateKey();
        ecPrivateKey.getEcdsaParams().setByteArrayValue(params);
        ecPrivateKey.getValue().setByteArrayValue(value);

        GenericTemplate keyTemplate = new GenericTemplate();
        // Here the EC attributes go in first and the caller's template after them, the reverse
        // order of buildPublicKey.
        keyTemplate.addAllPresentAttributes(ecPrivateKey);
        iaik.pkcs.pkcs11.objects.Object otherTemplate = keySpec.getKeyTemplate();
        if (otherTemplate != null) {
            keyTemplate.addAllPresentAttributes(otherTemplate);
        }

        return (PrivateKey) createKeyFromObject(keyTemplate);
    }

    /**
     * Convert the given key to a key spec.
     *
     * @param key the key to convert.
     * @param keySpecClass the key spec class to convert to.
     * @return the encoded key spec.
     */
    protected KeySpec convertToKeySpec(Key key, Class keySpecClass) throws InvalidKeySpecException {

        KeySpec resultKeySpec = null;
        if (key == null) {
            throw new NullPointerException("Argument \"key\" must not be null.");
        }
        if (keySpecClass == null) {
            throw new NullPointerException("Argument \"keySpecClass\" must not be null.");
        }

        // Matching uses equals, so subclasses of these spec classes fall through to the delegation
        // branch.
        if (keySpecClass.equals(java.security.spec.X509EncodedKeySpec.class)) {
            // it has to be a PublicKey
            if (!(key instanceof IAIKPKCS11PublicKey)) {
                throw new InvalidKeySpecException("For this factory,"
                        + " the key must be a IAIKPKCS11PublicKey to get an X509EncodedKeySpec.");
            }
            // The attributes come from the PKCS#11 object behind the Java key. That object must be
            // an EC public key object.
            iaik.pkcs.pkcs11.objects.Key keyObject = ((IAIKPKCS11PublicKey)key).getKeyObject();
            if (!(keyObject instanceof ECDSAPublicKey)) {
                throw new InvalidKeySpecException("This factory"
                        + " does only accept ECDSA keys, but the PKCS#11 key object in the given key is: "
                        + keyObject);
            }
            ECDSAPublicKey ecPublicKey = (ECDSAPublicKey) keyObject;
            // This throws before any value is read if the parameters or the point are missing or
            // sensitive.
            checkPublicKeyAttributes(ecPublicKey);
            ByteArrayAttribute ecdsaEcParams = ecPublicKey.getEcdsaParams();
            ByteArrayAttribute ecEcPoint = ecPublicKey.getEcPoint();
            byte[] params = ecdsaEcParams.getByteArrayValue();
            byte[] point = ecEcPoint.getByteArrayValue();
            byte[] x509EncodedKey;
            try {
                // The shared identifier is cloned so that setting the curve parameters leaves the
                // static instance untouched.
                AlgorithmID algorithm = (AlgorithmID) ecAlgorithmId.clone();
                algorithm.setParameter((new ASN1(params)).toASN1Object());
                ASN1Object rawObject = iaik.asn1.DerCoder.decode(point);
                // The point attribute holds a DER OCTET STRING. Its content, not the wrapper,
                // becomes the BIT STRING of the X.509 encoding.
                if (!rawObject.isA(ASN.OCTET_STRING)) {
                    throw new InvalidKeySpecException("The encoded public key value of the PKCS#11 key is no OCTET STRING: " +
                            Functions.toHexString(point));
                }
                OCTET_STRING encodedKeyValue = (OCTET_STRING) rawObject;
                BIT_STRING bitKeyValue = new BIT_STRING((byte[]) encodedKeyValue.getValue());
                SEQUENCE publicKeyInfo = new SEQUENCE(); // ASN1 structure of the whole public key
                publicKeyInfo.addComponent(algorithm.toASN1Object());
                publicKeyInfo.addComponent(bitKeyValue);
                x509EncodedKey = DerCoder.encode(publicKeyInfo);
            } catch (CodingException ex) {
                // Only coding errors are converted here. The OCTET STRING check above throws its
                // own InvalidKeySpecException.
                throw new InvalidKeySpecException("Error during encoding of ECDSA public key: " + ex.toString());
            }
            resultKeySpec = new java.security.spec.X509EncodedKeySpec(x509EncodedKey);
        } else
        if (keySpecClass.equals(PKCS8EncodedKeySpec.class)) {
            // it has to be a PrivateKey
            if (!(key instanceof IAIKPKCS11PrivateKey)) {
                throw new InvalidKeySpecException("For this factory,"
                        + " the key must be a IAIKPKCS11PrivateKey to get a PKCS8EncodedKeySpec.");
            }
            iaik.pkcs.pkcs11.objects.Key keyObject = ((IAIKPKCS11PrivateKey)key).getKeyObject();
            if (!(keyObject instanceof ECDSAPrivateKey)) {
                throw new InvalidKeySpecException("This factory"
                        + " does only accept ECDSA keys, but the PKCS#11 key object in the given key is: "
                        + keyObject);
            }
            ECDSAPrivateKey ecPrivateKey = (ECDSAPrivateKey) keyObject;
            checkPrivateKeyAttributes(ecPrivateKey);
            ByteArrayAttribute ecdsaEcParams = ecPrivateKey.getEcdsaParams();
            ByteArrayAttribute ecValue = ecPrivateKey.getValue();
            byte[] params = ecdsaEcParams.getByteArrayValue();
            byte[] value = ecValue.getByteArrayValue();
            byte[] pkcs8EncodedKey;
            try {
                AlgorithmID algorithm = (AlgorithmID) ecAlgorithmId.clone();
                // The identifier is cloned for the same reason as in the public key branch.
                algorithm.setParameter((new ASN1(params)).toASN1Object());
                SEQUENCE keyInfo = new SEQUENCE(); // ASN1 structure of the private key info
                // PrivateKeyInfo version 0 wraps an ECPrivateKey of version 1. That inner
                // structure holds only the private value; the curve is given once, in the
                // algorithm identifier.
                keyInfo.addComponent(new INTEGER(PKCS8_VERSION));
                keyInfo.addComponent(algorithm.toASN1Object());

                SEQUENCE ecPrivateKeyStruct = new SEQUENCE();
                ecPrivateKeyStruct.addComponent(EC_PRIVATE_KEY_VERSION);
                ecPrivateKeyStruct.addComponent(new OCTET_STRING(value));
                byte[] encodedKey = iaik.asn1.DerCoder.encode(ecPrivateKeyStruct);
                keyInfo.addComponent(new OCTET_STRING(encodedKey));
                pkcs8EncodedKey = DerCoder.encode(keyInfo);
            } catch (CodingException ex) {
                throw new InvalidKeySpecException("Error during encoding of ECDSA private key: " + ex.toString());
            }
            resultKeySpec = new java.security.spec.PKCS8EncodedKeySpec(pkcs8EncodedKey);
        } else {

            // Spec classes other than the two encoded forms are delegated in the same way as in
            // createPublicKey.
            if (isEcAvailable()) {
                try {
                    // delegate other key spec classes to the EC-specific factory
                    EcDsaKeyFactory ecFactory = (EcDsaKeyFactory) (Class.forName(
                            "iaik.pkcs.pkcs11.provider.keyfactories.PKCS11EcDsaKeyFactory").newInstance());
                    return ecFactory.convertToKeySpec(key, keySpecClass);
                } catch (Throwable ex) {
                    throw new InvalidKeySpecException(
                            "The actual key spec inside the given PKCS11KeySpec must be of type java.security.spec.PKCS8EncodedKeySpec or java.security.spec.X509EncodedKeySpec.");
                }
            } else{
                throw new InvalidKeySpecException(
                        "The actual key spec inside the given PKCS11KeySpec must be of type java.security.spec.PKCS8EncodedKeySpec or java.security.spec.X509EncodedKeySpec.");
            }
        }
        return resultKeySpec;
    }

    /**
     * Check if all attributes necessary for converting an EC public key
     * object to a key spec are present and extractable.
     *
     * @param ecPublicKey the EC public key object to check.
     * @throws IAIKPkcs11Exception if the key object does not contain the necessary attributes.
     * @throws NonExtractableComponentException if a necessary attribute is marked sensitive.
     */
    protected void checkPublicKeyAttributes(ECDSAPublicKey ecPublicKey) {
        ByteArrayAttribute ecdsaEcParams = ecPublicKey.getEcdsaParams();
        ByteArrayAttribute ecEcPoint = ecPublicKey.getEcPoint();
        // Presence of both attributes is checked before sensitivity, so a missing attribute is
        // reported even when the other attribute is sensitive.
        if (!ecdsaEcParams.isPresent()) {
            throw new IAIKPkcs11Exception("The PKCS#11 EC key object does not possess a parameters attribute.");
        }
        if (!ecEcPoint.isPresent()) {
            throw new IAIKPkcs11Exception("The PKCS#11 EC key object does not possess a point attribute.");
        }
        if (ecdsaEcParams.isSensitive()) {
            throw new NonExtractableComponentException("The PKCS#11 EC key object's parameters attribute is sensitive.");
        }
        if (ecEcPoint.isSensitive()) {
            throw new NonExtractableComponentException("The PKCS#11 EC key object's point attribute is sensitive.");
        }
    }

    /**
     * Check if all attributes necessary for converting an EC private key
     * object to a key spec are present and extractable.
     *
     * @param ecPrivateKey the EC private key object to check.
     * @throws IAIKPkcs11Exception if the key object does not contain the necessary attributes.
     * @throws NonExtractableComponentException if a necessary attribute is marked sensitive.
     */
    protected void checkPrivateKeyAttributes(ECDSAPrivateKey ecPrivateKey) {
        ByteArrayAttribute ecdsaEcParams = ecPrivateKey.getEcdsaParams();
        ByteArrayAttribute ecValue = ecPrivateKey.getValue();
        // Presence is checked first and sensitivity second, as for public keys. A sensitive
        // private value is the usual case for token keys, and it ends in
        // NonExtractableComponentException.
        if (!ecdsaEcParams.isPresent()) {
            throw new IAIKPkcs11Exception("The PKCS#11 EC key object does not possess a parameters attribute.");
        }
        if (!ecValue.isPresent()) {
            throw new IAIKPkcs11Exception("The PKCS#11 EC key object does not possess a private value attribute.");
        }
        if (ecdsaEcParams.isSensitive()) {
            throw new NonExtractableComponentException("The PKCS#11 EC key object's parameters attribute is sensitive.");
        }
        if (ecValue.isSensitive()) {
            throw new NonExtractableComponentException("The PKCS#11 EC key object's private value attribute is sensitive.");
        }
    }

}
