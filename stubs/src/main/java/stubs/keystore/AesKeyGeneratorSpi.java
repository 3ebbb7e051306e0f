/*
 * Stands for: the AES key generator of the device's "AndroidKeyStore" provider (see
 * AndroidKeyStoreProvider): the key is generated in software and stored in the in-memory key
 * store under the alias of the KeyGenParameterSpec it was initialised with.
 */
package stubs.keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class AesKeyGeneratorSpi extends KeyGeneratorSpi {

    private String alias;
    private int keySizeBits = 256;
    private SecureRandom random = new SecureRandom();

    @Override
    protected void engineInit(SecureRandom random) {
        if (random != null) {
            this.random = random;
        }
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidAlgorithmParameterException {
        if (!(params instanceof KeyGenParameterSpec)) {
            throw new InvalidAlgorithmParameterException("a KeyGenParameterSpec is required");
        }
        KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
        alias = spec.getKeystoreAlias();
        if (spec.getKeySize() > 0) {
            keySizeBits = spec.getKeySize();
        }
        engineInit(random);
    }

    @Override
    protected void engineInit(int keysize, SecureRandom random) {
        keySizeBits = keysize;
        engineInit(random);
    }

    @Override
    protected SecretKey engineGenerateKey() {
        byte[] bytes = new byte[keySizeBits / 8];
        random.nextBytes(bytes);
        SecretKey key = new SecretKeySpec(bytes, "AES");
        if (alias != null) {
            InMemoryKeyStoreSpi.KEYS.put(alias, key);
        }
        return key;
    }
}
