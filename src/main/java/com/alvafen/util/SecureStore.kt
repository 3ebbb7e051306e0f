package com.alvafen.util

import android.util.Base64

/**
 * Keeps the app's saved objects (session, user, locations...) encrypted in the preferences: the
 * text is encrypted with Encryptor (which stores the IV beside it) and read back with Decryptor,
 * which also reads data saved by the older scheme (hasOldSecureData).
 */
class SecureStore {

    companion object {
        private val encryptor: Encryptor by lazy { Encryptor() }
        private val decryptor: Decryptor by lazy { Decryptor() }

        fun hasSecureData(key: String): Boolean = Decryptor.hasSecureData(key)

        fun hasOldSecureData(key: String): Boolean = Decryptor.hasOldSecureData(key)

        /** The decrypted text saved under the key, or null when nothing is saved. */
        fun load(key: String): String? {
            val stored = SharedPreferencesUtils.loadPreference(key) ?: return null
            return decryptor.decryptData(key, Base64.decode(stored, Base64.DEFAULT))
        }

        fun save(key: String, content: String) {
            val encrypted = encryptor.encrypt(key, content)
            SharedPreferencesUtils.savePreference(key, Base64.encodeToString(encrypted, Base64.DEFAULT))
        }

        fun remove(key: String) {
            SharedPreferencesUtils.removePreference(key)
            SharedPreferencesUtils.removePreference(key + "_IV_420")
            SharedPreferencesUtils.removePreference(key + "_IV")
        }
    }
}
