package iaik.pkcs.pkcs11.provider.keyfactories;

import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.spec.PKCS11Spec;

import java.security.spec.KeySpec;

/**
 * This class specifies a PKCS#11 key spec, which contains an underlying
 * key spec. It can be used with the
 * {@link PKCS11KeyFactory}.
 *
 * <p>A {@link PKCS11KeyFactory} uses the underlying key spec as the base
 * for the created java keys or key specs. If the key factory supports
 * it, the key template is used for the created
 * PKCS#11 key objects.</p>
 */
public class PKCS11KeySpec extends PKCS11Spec {

    /**
     * The key spec for the underlying java.security.Key.
     */
    protected java.security.spec.KeySpec keySpec;

    /**
     * Optional template with additional attributes for the created
     * PKCS#11 key objects.
     */
    protected iaik.pkcs.pkcs11.objects.Object keyTemplate;

    /**
     * Create a new PKCS11KeySpec to pass attributes for created
     * PKCS#11 key objects or key operations. The underlying key spec
     * must not be null.
     *
     * @param keySpec the key spec for the underlying java.security.Key.
     * @param tokenManager the underlying token manager.
     * @param keyTemplate can be set by the user to appropriately create
     *                    the template for private or public key operations.
     * @param useRwSession whether we should use a read/write session.
     * @param useUserRole whether we should use the user role.
     */
    public PKCS11KeySpec(KeySpec keySpec, TokenManager tokenManager,
            iaik.pkcs.pkcs11.objects.Object keyTemplate, boolean useRwSession, boolean useUserRole) {
        super(tokenManager, useRwSession, useUserRole);
        // Only the wrapped spec is required. The template may be null, in which case the factories
        // use only the attributes they derive.
        if (keySpec == null) {
            throw new NullPointerException("Argument \"keySpec\" must not be null.");
        }
        this.keySpec = keySpec;
        // The template is stored as given, so later changes by the caller show through in key
        // creation.
        this.keyTemplate = keyTemplate;
    }

    /**
     * Create a new PKCS11KeySpec to pass attributes for created
     * PKCS#11 key objects or key operations. The underlying key spec
     * must not be null.
     *
     * @param keySpec the key spec for the underlying java.security.Key.
     * @param keyTemplate can be set by the user to appropriately create
     *                    the template for private or public key operations.
     */
    public PKCS11KeySpec(KeySpec keySpec, iaik.pkcs.pkcs11.objects.Object keyTemplate) {
        // No token manager or session flags are given here, so the superclass's no-argument
        // constructor decides them.
        if (keySpec == null) {
            throw new NullPointerException("Argument \"keySpec\" must not be null.");
        }
        this.keySpec = keySpec;
        this.keyTemplate = keyTemplate;
    }

    /**
     * Get the key spec contained in this PKCS11KeySpec.
     *
     * @return the keySpec.
     */
    public KeySpec getKeySpec() {
        return this.keySpec;
    }

    /**
     * Get the key template to use for key creation.
     *
     * @return the key template set for this spec or null, if not set.
     */
    public iaik.pkcs.pkcs11.objects.Object getKeyTemplate() {
        // This may return null. The factories then skip merging a template.
        return this.keyTemplate;
    }
}
