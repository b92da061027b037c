/*
 * AES encryption and decryption of byte arrays, using as the key the UTF-8 bytes of a 16-character
 * password. The bare "AES" name leaves the mode and padding to the provider's default.
 */
package com.tormerio.account.util;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

    public static byte[] encrypt(byte[] source, String password) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] result = null;
        // A null password or any other length skips the cipher and returns null rather than
        // throwing. A 16-character password yields a 128-bit key only when each character encodes
        // to one UTF-8 byte; otherwise init throws InvalidKeyException.
        if (password != null && password.length() == 16) {
            byte[] raw = password.getBytes("utf-8");
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            result = cipher.doFinal(source);
        }

        return result;
    }

    public static byte[] decrypt(byte[] source, String password) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] result = null;
        // Same key rule as encrypt. Decrypting needs the same password and provider defaults that
        // produced the data.
        if (password != null && password.length() == 16) {
            byte[] raw = password.getBytes("utf-8");
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            result = cipher.doFinal(source);
        }

        return result;
    }
}
