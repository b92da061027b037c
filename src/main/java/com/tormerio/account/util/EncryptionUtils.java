/*
 * Round-trips strings through AesCipher with a fixed built-in 16-character key, carrying the
 * ciphertext as Base64 text.
 */
package com.tormerio.account.util;

import android.util.Base64;

public class EncryptionUtils {

    public static String encryptString(String string){

        String result = null;
        try {
            byte[] source = string.getBytes("utf-8");
            byte[] cipher = AesCipher.encrypt(source, "YOUR_AES_KEY_16B");
            // Base64.DEFAULT output includes line breaks, so long ciphertexts become multi-line
            // strings.
            cipher = Base64.encode(cipher,Base64.DEFAULT);
            result = new String(cipher,"utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public  static String decryptString(String string) {

        String result = null;
        try {
            byte[] cipher = Base64.decode(string,Base64.DEFAULT);
            byte[] plain = AesCipher.decrypt(cipher, "YOUR_AES_KEY_16B");
            result = new String(plain,"utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }
}
