package com.tormerio.net.request;

/**
 * The signing key of SignedQueryRequest comes from config.ya (libModuleUtils/Connection/HashKey).
 * The original shipped that key in a hidden, encoded form; that encoding is not part of this
 * build, and no decoder is written for it: the configured key is used as it stands.
 */
public class KeyUtils {

	public static String decodeKey(String key) {
		return key;
	}
}
