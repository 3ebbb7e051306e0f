/*
 * Encrypts a string for storage in the newer format that Decryptor reads: AES in OFB mode without
 * padding, keyed by Decryptor.getSecretKey() and a fresh random 16-byte IV saved under the key
 * plus the _IV_420 suffix. That suffix is what Decryptor.hasSecureData checks, so anything written
 * here is decrypted on the OFB path. Failures are reported to Crashlytics, cause a local logout
 * and return an empty array.
 */
package com.alvafen.util;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import com.alvafen.app.AviOnApplication;
import com.alvafen.app.session.LogoutRunner_;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@SuppressWarnings("WeakerAccess")
public class Encryptor {
    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";
    /**
     * required for keepings keys safe
     */
    private KeyStore keyStore;
    
    Encryptor() {
        initKeyStore();
    }
    
    /**
     * Returns the key stored under the alias, or else generates a new AES key in the Android key
     * store under that alias, limited to GCM without padding.
     */
    private SecretKey getSecretKey(String key) throws
            InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableEntryException {
        if (keyStore.containsAlias(key)) {
            return ((KeyStore.SecretKeyEntry) keyStore.getEntry(key, null)).getSecretKey();
        } else {
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", ANDROID_KEY_STORE);
            KeyGenParameterSpec keyGenParameterSpec = new KeyGenParameterSpec.Builder(key,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).
                    setBlockModes(KeyProperties.BLOCK_MODE_GCM).
                    setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).
                    build();
            keyGenerator.init(keyGenParameterSpec);
            return keyGenerator.generateKey();
        }
    }
    
    private void initKeyStore() {
        try {
            keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
            keyStore.load(null);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }
    
    /**
     * Stores the IV Base64-encoded under the same suffix that Decryptor.hasSecureData and getIV
     * look for.
     */
    private void saveIV(String key, byte[] iv) {
        String ivAsString = Base64.encodeToString(iv, Base64.DEFAULT);
        SharedPreferencesUtils.savePreference(key + "_IV_420", ivAsString);
        Log.wtf("Encryptor", key + "_IV_420" + Arrays.toString(iv));
    }
    
    byte[] encrypt(String key, String data) {
        Cipher encrypter;
        try {
            encrypter = Cipher.getInstance("AES/OFB/NoPadding");
            // A new IV is drawn on every call and saved before the cipher runs, so the stored IV
            // always belongs to the latest encryption under this key, and earlier ciphertexts for
            // that key no longer decrypt.
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            this.saveIV(key, iv);
            encrypter.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Decryptor.getSecretKey(),
                    "AES/OFB/NoPadding"), new IvParameterSpec(iv));
            // OFB without padding returns ciphertext as long as the UTF-8 input, e.g. 5 bytes in,
            // 5 bytes out.
            return encrypter.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            Log.wtf("Encryptor", "Can't encrypt " + "AES/OFB/NoPadding");
            FirebaseCrashlytics.getInstance().recordException(new InterruptedException("Can't encrypt " + e.toString()));
            Log.wtf("Encryptor", "Performing local logout");
            LogoutRunner_.getInstance_(AviOnApplication.getInstance()).logoutLocalAfterCrash();
            return new byte[]{};
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
