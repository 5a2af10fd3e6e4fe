/*
 * Generates X9.42 Diffie-Hellman key pairs with CKM_X9_42_DH_KEY_PAIR_GEN. Domain parameters are
 * taken from a DSAParameterSpec, whose P, Q and G match the prime, subprime and base of an X9.42
 * group. Both template hooks stamp the X9_42_DH key type onto the spec's own templates before
 * handing them on.
 */
package iaik.pkcs.pkcs11.provider.keypairgenerators;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.Util;
import iaik.pkcs.pkcs11.objects.GenericTemplate;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.PublicKey;
import iaik.pkcs.pkcs11.objects.X942DHPublicKey;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;

public class X942DhKeyPairGenerator extends PKCS11KeyPairGenerator {

    protected Mechanism getMechanism() {
        return Mechanism.get(PKCS11Constants.CKM_X9_42_DH_KEY_PAIR_GEN);
    }
    protected String getAlgorithmName() {
        return "DH/X9.42";
    }

    /**
     * Sets the key type directly on the spec's private template, which changes that spec object,
     * then returns the template through the base hook. A null private template is not handled
     * here.
     */
    protected iaik.pkcs.pkcs11.objects.Object createPrivateKeyTemplate(PKCS11KeyPairGenerationSpec genSpec) {
        genSpec.getPrivateKeyTemplate().getKeyType().setLongValue(Key.KeyType.X9_42_DH);
    	return super.createPrivateKeyTemplate(genSpec);
    }
    /**
     * Fills an X942DHPublicKey with P, Q and G as byte arrays and merges the caller's template
     * after them. The caller's template has its key type set to X9_42_DH first. A null template
     * leaves only the three domain attributes, and no DSAParameterSpec leaves the caller's
     * template as is.
     */
    protected iaik.pkcs.pkcs11.objects.Object createPublicKeyTemplate(PKCS11KeyPairGenerationSpec genSpec) {
        AlgorithmParameterSpec params = genSpec.getAlgorithmParameterSpec();
        iaik.pkcs.pkcs11.objects.Object keyTemplate = genSpec.getPublicKeyTemplate();
        if (params != null && params instanceof DSAParameterSpec) {
            DSAParameterSpec dsaParams = (DSAParameterSpec) params;
            X942DHPublicKey publicKey = new X942DHPublicKey();

            byte prime[] = Util.unsignedBigIntergerToByteArray(dsaParams.getP());
            byte subprime[] = Util.unsignedBigIntergerToByteArray(dsaParams.getQ());
            byte base[] = Util.unsignedBigIntergerToByteArray(dsaParams.getG());
            publicKey.getPrime().setByteArrayValue(prime);
            publicKey.getSubprime().setByteArrayValue(subprime);
            publicKey.getBase().setByteArrayValue(base);

            PublicKey template = genSpec.getPublicKeyTemplate();
            GenericTemplate result = new GenericTemplate();
            result.addAllPresentAttributes(publicKey);
            if(template != null) {
            	template.getKeyType().setLongValue(Key.KeyType.X9_42_DH);
                result.addAllPresentAttributes(template);
            }
            keyTemplate = result;
        }
        return keyTemplate;
    }

	/**
	 * Accepts null or a DSAParameterSpec, the type createPublicKeyTemplate reads. Any other value
	 * fails at initialization.
	 */
	protected void checkParams(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
		if(params != null && !(params instanceof DSAParameterSpec)) {
			throw new InvalidAlgorithmParameterException("This key-pair generator does not accept the given parameters. "+
					"They must be null or an isntance of DSAParameterSpec, but they are "+params);
		}
	}

}
