/*
 * Decrypts stored strings in one of two formats, chosen by which IV preference exists for the
 * given key. The newer format uses AES in OFB mode with a key built from the device identifier;
 * the older one uses AES-GCM with a key held under that alias in the Android key store. The IV is
 * read from shared preferences and Base64-decoded. Any failure is reported to Crashlytics,
 * triggers a local logout and yields an empty string.
 */
package com.alvafen.util;

import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import com.alvafen.app.AviOnApplication;
import com.alvafen.app.session.LogoutRunner_;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Decryptor {
    private static final int AES_BYTE_SIZE = 16;
    private static final int AES_KEY_SIZE = 128;
    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";
    private static final String PADDING_16_BYTE_AES = "####0####0####0#";
    /**
     * Falls back to the padding string when the system returns no identifier, so the key
     * derivation below always has text to work with.
     */
    private static final String ANDROID_ID = Settings.Secure.getString(AviOnApplication.getInstance().
                    getContentResolver(), Settings.Secure.ANDROID_ID) != null ?
            Settings.Secure.getString(AviOnApplication.getInstance().getContentResolver(),
                    Settings.Secure.ANDROID_ID) :
            PADDING_16_BYTE_AES;

    /**
     * Forces exactly 16 bytes: a shorter identifier is completed with the tail of the padding
     * string, e.g. 10 characters plus the padding's last 6, and a longer one is cut to its first
     * 16 characters.
     */
    private static final byte[] ANDROID_ID_SANITIZED = ANDROID_ID.length() < AES_BYTE_SIZE ?
            (ANDROID_ID + PADDING_16_BYTE_AES.substring(ANDROID_ID.length())).
                    substring(0, AES_BYTE_SIZE).getBytes() :
            ANDROID_ID.substring(0, AES_BYTE_SIZE).getBytes();
    /**
     * required for keepings keys safe
     */
    private KeyStore keyStore;
    
    Decryptor() {
        initKeyStore();
    }
    
    public static byte[] getIV(String key) {
        return getIV(key, "_IV_420");
    }
    
    /**
     * Reads the key-store entry under that alias; getEntry returns null for an unknown alias, so
     * the call chain then throws and decryptData's catch handles it.
     */
    private SecretKey getSecretKey(String key)
            throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException {
        KeyStore.SecretKeyEntry secret = (KeyStore.SecretKeyEntry)
                keyStore.getEntry(key, null);
        return secret.getSecretKey();
    }
    
    public static boolean hasOldSecureData(String key) {
        return SharedPreferencesUtils.hasKey(key + "_IV");
    }
    
    public static boolean hasSecureData(String key) {
        return SharedPreferencesUtils.hasKey(key + "_IV_420");
    }
    
    private void initKeyStore() {
        try {
            keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
            keyStore.load(null);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }
    
    String decryptData(String key, byte[] encrypted) {
        Cipher decrypter;
        try {
            // The newer suffix is checked first, so when both IVs exist the OFB path wins.
            if (hasSecureData(key)) {
                decrypter = Cipher.getInstance("AES/OFB/NoPadding");
                Key secKey = new SecretKeySpec(getSecretKey(), "AES/OFB/NoPadding");
                IvParameterSpec spec = new IvParameterSpec(getIV(key));
                decrypter.init(Cipher.DECRYPT_MODE, secKey, spec);
                byte[] raw = decrypter.doFinal(encrypted);
                return new String(raw, StandardCharsets.UTF_8);
            } else if (hasOldSecureData(key)) {
                decrypter = Cipher.getInstance("AES/GCM/NoPadding");
                // AES_KEY_SIZE serves here as the GCM tag length of 128 bits.
                GCMParameterSpec spec = new GCMParameterSpec(AES_KEY_SIZE, getIV(key, "_IV"));
                decrypter.init(Cipher.DECRYPT_MODE, getSecretKey(key), spec);
                byte[] raw = decrypter.doFinal(encrypted);
                return new String(raw, StandardCharsets.UTF_8);
            } else {
                return "";
            }
        } catch (Exception e) {
            Log.wtf("Decryptor", "Can't decrypt");
            FirebaseCrashlytics.getInstance().recordException(new InterruptedException("Can't decrypt " + e.toString()));
            Log.wtf("Decryptor", "Performing local logout");
            LogoutRunner_.getInstance_(AviOnApplication.getInstance()).logoutLocalAfterCrash();
            return "";
        }
    }

    /**
     * A missing preference loads an empty string, which decodes to an empty array.
     */
    public static byte[] getIV(String key, String iv){
        return Base64.decode(SharedPreferencesUtils.
                loadPreference(key + iv, ""), Base64.DEFAULT);
    }

    public static byte[] getSecretKey() {
        return ANDROID_ID_SANITIZED;
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
