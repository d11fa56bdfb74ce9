package com.ss.android.deviceregister.impl.crypto.keys;

import android.util.Base64;

import java.security.SecureRandom;

/**
 * A fresh random AES key (256 bits) and iv (128 bits) for each request, Base64 encoded.
 */
public class KeyProvider {
    private static final SecureRandom RANDOM = new SecureRandom();

    public static String[] getKeyAndIv() {
        byte[] key = new byte[32];
        byte[] iv = new byte[16];
        RANDOM.nextBytes(key);
        RANDOM.nextBytes(iv);
        return new String[]{Base64.encodeToString(key, Base64.NO_WRAP), Base64.encodeToString(iv, Base64.NO_WRAP)};
    }
}
