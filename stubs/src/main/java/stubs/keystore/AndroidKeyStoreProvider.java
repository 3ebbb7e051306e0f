/*
 * Stands for: the device's "AndroidKeyStore" security provider, which the Robolectric JVM does not
 * have. util.Encryptor and util.Decryptor (the encrypted storage of the session and user, see
 * util.SecureStore) open KeyStore.getInstance("AndroidKeyStore") when created, and read secret keys
 * from it for data saved by the older scheme. This provider keeps those keys in memory for the
 * life of the JVM: KeyStore "AndroidKeyStore" (load(null), aliases, secret-key entries) and
 * KeyGenerator "AES" (the key is stored under the alias of its KeyGenParameterSpec).
 *
 * Install it once before the application starts (for example in the Robolectric run):
 *   stubs.keystore.AndroidKeyStoreProvider.install();
 * install() also puts BouncyCastle (when it is on the class path, as it is with Robolectric) ahead
 * of the JDK's own providers, as on Android: the app's AES/OFB cipher (Encryptor/Decryptor) is
 * served by BouncyCastle on a device, and the JDK's provider refuses its key.
 */
package stubs.keystore;

import java.security.Provider;
import java.security.Security;

public final class AndroidKeyStoreProvider extends Provider {

    public static final String NAME = "AndroidKeyStore";

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "In-memory stand-in for the Android keystore");
        put("KeyStore." + NAME, InMemoryKeyStoreSpi.class.getName());
        put("KeyGenerator.AES", AesKeyGeneratorSpi.class.getName());
    }

    /** Adds the provider unless a provider of that name is already installed. */
    public static synchronized void install() {
        if (Security.getProvider(NAME) == null) {
            Security.addProvider(new AndroidKeyStoreProvider());
        }
        if (Security.getProvider("BC") == null) {
            try {
                Provider bc = (Provider) Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider")
                        .getDeclaredConstructor().newInstance();
                Security.insertProviderAt(bc, 1);
            } catch (ReflectiveOperationException e) {
                // BouncyCastle is not on the class path: the JDK providers stay as they are
            }
        }
    }
}
