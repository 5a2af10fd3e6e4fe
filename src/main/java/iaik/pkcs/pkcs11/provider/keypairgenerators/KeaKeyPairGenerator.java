/*
 * Generates KEA key pairs on a PKCS#11 token with CKM_KEA_KEY_PAIR_GEN. The domain parameters
 * arrive in a DSAParameterSpec and are written into the public-key template only. Everything else,
 * from session handling to key wrapping, is inherited.
 */
package iaik.pkcs.pkcs11.provider.keypairgenerators;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.Util;
import iaik.pkcs.pkcs11.objects.DSAPublicKey;
import iaik.pkcs.pkcs11.objects.GenericTemplate;
import iaik.pkcs.pkcs11.objects.PublicKey;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;

public class KeaKeyPairGenerator extends PKCS11KeyPairGenerator {

    protected Mechanism getMechanism() {
        return Mechanism.get(PKCS11Constants.CKM_KEA_KEY_PAIR_GEN);
    }
    protected String getAlgorithmName() {
        return "KEA";
    }
    /**
     * The prime, subprime and base are carried by a DSAPublicKey object, used here only as an
     * attribute holder. Its set attributes are copied first and the caller's public template
     * second. Any other parameter type leaves the caller's template untouched.
     */
    protected iaik.pkcs.pkcs11.objects.Object createPublicKeyTemplate(PKCS11KeyPairGenerationSpec genSpec) {
        AlgorithmParameterSpec params = genSpec.getAlgorithmParameterSpec();
        iaik.pkcs.pkcs11.objects.Object keyTemplate = genSpec.getPublicKeyTemplate();
        if (params != null && params instanceof DSAParameterSpec) {
            DSAParameterSpec dsaParams = (DSAParameterSpec) params;
            DSAPublicKey publicKey = new DSAPublicKey();

            byte prime[] = Util.unsignedBigIntergerToByteArray(dsaParams.getP());
            byte subprime[] = Util.unsignedBigIntergerToByteArray(dsaParams.getQ());
            byte base[] = Util.unsignedBigIntergerToByteArray(dsaParams.getG());
            publicKey.getPrime().setByteArrayValue(prime);
            publicKey.getSubprime().setByteArrayValue(subprime);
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
	 * Same rule as the DSA generator: null or a DSAParameterSpec passes. Anything else is rejected
	 * before a session is opened.
	 */
	protected void checkParams(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
		if(params != null && !(params instanceof DSAParameterSpec)) {
			throw new InvalidAlgorithmParameterException("This key-pair generator does not accept the given parameters. "+
					"They must be null or an isntance of DSAParameterSpec, but they are "+params);
		}
	}

}
