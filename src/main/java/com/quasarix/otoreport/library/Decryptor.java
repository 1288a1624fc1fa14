package com.quasarix.otoreport.library;

import android.util.Base64;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts the server's reply messages: Base64 text of AES/ECB/PKCS5Padding, the AES key being the
 * first 16 bytes of the SHA-256 of the key text.
 */
public class Decryptor {

    public byte[] decrypt(String data, String key) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // The digest is always 32 bytes. Bytes 0 to 15 give a 128-bit AES key, so one key text
        // always yields the same key.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(digest, 16), "AES"));
        // Base64.DEFAULT decoding accepts line breaks in the text.
        return cipher.doFinal(Base64.decode(data, Base64.DEFAULT));
    }
}
