/*
 * Stands for: the key store behind the device's "AndroidKeyStore" provider (see
 * AndroidKeyStoreProvider): secret-key entries by alias, kept in memory for the life of the JVM.
 */
package stubs.keystore;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.SecretKey;

/**
 * Keeps secret keys only, in one static map shared by every instance for the life of the JVM.
 * Unlike Android's keystore, load ignores a stream and store writes nothing where Android's
 * throws, and the creation date is the time of the call, not of storing.
 */
public class InMemoryKeyStoreSpi extends KeyStoreSpi {

    /** Shared by every KeyStore instance, as the device keystore is. */
    static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

    @Override
    public Key engineGetKey(String alias, char[] password) {
        return KEYS.get(alias);
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        return null;
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        return null;
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        return KEYS.containsKey(alias) ? new Date() : null;
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
        if (!(key instanceof SecretKey)) {
            throw new UnsupportedOperationException("only secret keys are kept");
        }
        KEYS.put(alias, (SecretKey) key);
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
        throw new UnsupportedOperationException("only secret keys are kept");
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) {
        throw new UnsupportedOperationException("only secret keys are kept");
    }

    @Override
    public void engineDeleteEntry(String alias) {
        KEYS.remove(alias);
    }

    @Override
    public Enumeration<String> engineAliases() {
        return Collections.enumeration(KEYS.keySet());
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        return KEYS.containsKey(alias);
    }

    @Override
    public int engineSize() {
        return KEYS.size();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        return KEYS.containsKey(alias);
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        return false;
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        return null;
    }

    @Override
    public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam) {
        SecretKey key = KEYS.get(alias);
        return key == null ? null : new KeyStore.SecretKeyEntry(key);
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) {
        // nothing to write: the keys live in memory
    }

    @Override
    public void engineLoad(InputStream stream, char[] password) {
        // nothing to read: load(null) opens the in-memory store
    }
}
