/*
 * Computes a file's MD5 as lowercase hex and compares it with an expected hex string. Any failure
 * to compute the digest gives null, which makes the check false.
 */
package com.alvafen.utilities.misc;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Checks a downloaded file against the MD5 the server gives for it.
 */
public final class MD5 {

    private MD5() {
    }

    /** True when the file's MD5 equals the given hex string (case ignored). */
    public static boolean checkMD5(String md5, File file) {
        if (md5 == null || file == null) {
            return false;
        }
        String calculated = calculateMD5(file);
        // The expected value is trimmed and compared ignoring case, so " ABCD..." matches the
        // lowercase "abcd...".
        return calculated != null && calculated.equalsIgnoreCase(md5.trim());
    }

    public static String calculateMD5(File file) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Returning null here and on IO errors makes checkMD5 return false instead of
            // throwing.
            return null;
        }
        try (InputStream is = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            // Reads the file in chunks of up to 8 KB until read returns -1 at the end.
            while ((read = is.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
        } catch (IOException e) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : digest.digest()) {
            // Each byte is masked to 0-255 and printed as two hex digits, for example -1 becomes
            // "ff", so the 16-byte digest gives 32 characters.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
