/*
 * Generates Diffie-Hellman key pairs on a PKCS#11 token with the CKM_DH_PKCS_KEY_PAIR_GEN
 * mechanism. An optional DHParameterSpec is turned into template attributes. The base class calls
 * both template hooks from generateKeyPair. When the spec holds no DHParameterSpec, the templates
 * carried by the generation spec pass through unchanged.
 */
package iaik.pkcs.pkcs11.provider.keypairgenerators;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.Util;
import iaik.pkcs.pkcs11.objects.DHPrivateKey;
import iaik.pkcs.pkcs11.objects.DHPublicKey;
import iaik.pkcs.pkcs11.objects.GenericTemplate;
import iaik.pkcs.pkcs11.objects.PrivateKey;
import iaik.pkcs.pkcs11.objects.PublicKey;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.DHParameterSpec;

public class DhKeyPairGenerator extends PKCS11KeyPairGenerator {

    protected Mechanism getMechanism() {
        return Mechanism.get(PKCS11Constants.CKM_DH_PKCS_KEY_PAIR_GEN);
    }
    protected String getAlgorithmName() {
        return "DH";
    }
    /**
     * Builds the private-key template. The only DH parameter it uses is L, the private value
     * length in bits, which DHParameterSpec reports as 0 when unset. With L = 0 the spec's own
     * private template is returned untouched, even though a DHPrivateKey was created.
     */
    protected iaik.pkcs.pkcs11.objects.Object createPrivateKeyTemplate(PKCS11KeyPairGenerationSpec genSpec) {
        AlgorithmParameterSpec params = genSpec.getAlgorithmParameterSpec();
        iaik.pkcs.pkcs11.objects.Object keyTemplate = genSpec.getPrivateKeyTemplate();
        if (params != null && params instanceof DHParameterSpec) {
            DHParameterSpec dhParams = (DHParameterSpec) params;
            DHPrivateKey privateKey = new DHPrivateKey();
            int l = dhParams.getL();
            // For L = 160, the value-bits attribute asks the token for a 160-bit private value.
            // The derived attribute goes into the merged template first, and the caller's template
            // attributes are added after it.
            if (l > 0) {
                privateKey.getValueBits().setLongValue(new Long(l));
                PrivateKey template = genSpec.getPrivateKeyTemplate();
                GenericTemplate result = new GenericTemplate();
                result.addAllPresentAttributes(privateKey);
                if(template != null)
                    result.addAllPresentAttributes(template);
                keyTemplate = result;
            }
        }
        return keyTemplate;
    }
    /**
     * Copies the group's prime P and generator G, as byte arrays, into a DHPublicKey so the token
     * generates the pair in that group. The spec's public template is merged in after them; a null
     * template leaves only P and G.
     */
    protected iaik.pkcs.pkcs11.objects.Object createPublicKeyTemplate(PKCS11KeyPairGenerationSpec genSpec) {
        AlgorithmParameterSpec params = genSpec.getAlgorithmParameterSpec();
        iaik.pkcs.pkcs11.objects.Object keyTemplate = genSpec.getPublicKeyTemplate();
        if (params != null && params instanceof DHParameterSpec) {
            DHParameterSpec dhParams = (DHParameterSpec) params;
            DHPublicKey publicKey = new DHPublicKey();

            byte prime[] = Util.unsignedBigIntergerToByteArray(dhParams.getP());
            byte base[] = Util.unsignedBigIntergerToByteArray(dhParams.getG());
            publicKey.getPrime().setByteArrayValue(prime);
            publicKey.getBase().setByteArrayValue(base);

            PublicKey template = genSpec.getPublicKeyTemplate();
            GenericTemplate result = new GenericTemplate();
            result.addAllPresentAttributes(publicKey);
            if(template != null)
                result.addAllPresentAttributes(template);
            keyTemplate = result;
        }
        return keyTemplate;
    }

	/**
	 * Accepts null, leaving everything to the templates, or a DHParameterSpec. Any other type is
	 * refused during initialization, before a session is opened.
	 */
	protected void checkParams(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
		if(params != null && !(params instanceof DHParameterSpec))
			throw new InvalidAlgorithmParameterException("This key-pair generator does not accept the given parameters. "+
					"They must be null or an isntance of DHParameterSpec, but they are "+params);
	}

}
