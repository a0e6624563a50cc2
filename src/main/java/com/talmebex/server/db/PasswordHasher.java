/*
 * Turns passwords into PBKDF2-HMAC-SHA256 keys and checks them. newSalt makes a random salt, hash
 * derives a 256-bit key from password and salt and encodes it as Base64, and matches recomputes
 * that hash and compares it with a stored one. The salt is used as its UTF-8 bytes, so the Base64
 * salt text itself is the salt input.
 */
package com.talmebex.server.db;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

/**
 * Salted, deliberately slow password hashes (PBKDF2 with HMAC-SHA256), stored as Base64 text.
 */
final class PasswordHasher {

    /** PBKDF2 rounds: enough to make guessing slow, few enough for a login to feel instant. */
    private static final int ITERATIONS = 120_000;

    /** The length of the derived key, in bits. */
    private static final int KEY_BITS = 256;

    /**
     * One shared SecureRandom serves every salt.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Static helpers only; never instantiated.
     */
    private PasswordHasher() { }

    /** A new random salt, 16 bytes as Base64 text. */
    static String newSalt() {
        // Sixteen random bytes encode to 24 Base64 characters.
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        return Base64.getEncoder().encodeToString(salt);
    }

    /** The hash of a password under a salt, as Base64 text. */
    static String hash(String password, String salt) {
        // A 256-bit key is 32 bytes, which encode to 44 Base64 characters.
        return Base64.getEncoder().encodeToString(derive(password, salt));
    }

    /**
     * Whether the password hashes to {@code hash} under {@code salt}. The hash is always worked
     * out and compared in constant time; the empty hash never matches.
     */
    static boolean matches(String password, String salt, String hash) {
        // MessageDigest.isEqual compares in time that does not depend on where the bytes differ.
        // The fresh hash is computed even when the stored one is empty.
        boolean same = MessageDigest.isEqual(hash(password, salt).getBytes(StandardCharsets.US_ASCII),
                hash.getBytes(StandardCharsets.US_ASCII));
        // The empty check comes after the comparison, so an empty stored hash costs the same work
        // as any other.
        return same && !hash.isEmpty();
    }

    private static byte[] derive(String password, String salt) {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(),
                salt.getBytes(StandardCharsets.UTF_8), ITERATIONS, KEY_BITS);
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            // Every JDK ships PBKDF2WithHmacSHA256, so this means a broken runtime.
            throw new IllegalStateException("PBKDF2WithHmacSHA256 is not available", e);
        } finally {
            // Wipes the spec's copy of the password chars on every path, including failure.
            spec.clearPassword();
        }
    }
}
