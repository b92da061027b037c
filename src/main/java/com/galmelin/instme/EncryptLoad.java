package com.galmelin.instme;

/**
 * Source of the app API's AES key, derived in the shipped app from the signing certificate's
 * issuer. The key is hidden and not part of this tree, so nothing is derived here: getAESKey
 * answers null and ApiRequests.encryptParams takes its own fallback key.
 */
public class EncryptLoad {

    public String getAESKey(String issuerDN) {
        return null;
    }
}
