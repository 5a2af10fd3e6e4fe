package iaik.pkcs.pkcs11.provider.keypairgenerators;

import iaik.pkcs.pkcs11.objects.PrivateKey;
import iaik.pkcs.pkcs11.objects.PublicKey;
import iaik.pkcs.pkcs11.provider.spec.PKCS11Spec;

import java.security.spec.AlgorithmParameterSpec;

/**
 * The spec for a PKCS#11 key pair generator: the templates of the public and the private key, an
 * optional algorithm parameter spec (e.g. a DSAParameterSpec or DHParameterSpec, whose values the
 * generator puts into the templates) and the session settings of {@link PKCS11Spec}.
 */
public class PKCS11KeyPairGenerationSpec extends PKCS11Spec implements AlgorithmParameterSpec {

    /**
     * The template for the public key.
     */
    protected PublicKey publicKeyTemplate;

    /**
     * The template for the private key.
     */
    protected PrivateKey privateKeyTemplate;

    /**
     * The algorithm parameters, or null.
     */
    protected AlgorithmParameterSpec algorithmParameterSpec;

    /**
     * Creates a spec with the given templates.
     *
     * @param publicKeyTemplate the template for the public key.
     * @param privateKeyTemplate the template for the private key.
     */
    public PKCS11KeyPairGenerationSpec(PublicKey publicKeyTemplate, PrivateKey privateKeyTemplate) {
        this(publicKeyTemplate, privateKeyTemplate, null);
    }

    /**
     * Creates a spec with the given templates and algorithm parameters.
     *
     * @param publicKeyTemplate the template for the public key (may be null with parameters).
     * @param privateKeyTemplate the template for the private key (may be null with parameters).
     * @param algorithmParameterSpec the algorithm parameters, e.g. a DSAParameterSpec.
     */
    public PKCS11KeyPairGenerationSpec(PublicKey publicKeyTemplate, PrivateKey privateKeyTemplate,
            AlgorithmParameterSpec algorithmParameterSpec) {
        this.publicKeyTemplate = publicKeyTemplate;
        this.privateKeyTemplate = privateKeyTemplate;
        this.algorithmParameterSpec = algorithmParameterSpec;
    }

    /**
     * @return the template for the public key.
     */
    public PublicKey getPublicKeyTemplate() {
        return publicKeyTemplate;
    }

    /**
     * @return the template for the private key.
     */
    public PrivateKey getPrivateKeyTemplate() {
        return privateKeyTemplate;
    }

    /**
     * @return the algorithm parameters, or null.
     */
    public AlgorithmParameterSpec getAlgorithmParameterSpec() {
        return algorithmParameterSpec;
    }
}
