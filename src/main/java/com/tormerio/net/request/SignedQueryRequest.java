/*
 * Builds a form request whose parameters carry a JSON payload plus an HMAC-SHA256 signature of
 * that payload. The constructor reads SigKey and HashKey from the configuration's Connection map,
 * turns HashKey into the signing key through KeyUtils, and fills content, optional sig_kv and
 * signature, all before execute is called.
 */
package com.tormerio.net.request;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

import com.tormerio.util.ConfigManager;
import com.tormerio.util.Logger;

public class SignedQueryRequest extends HttpRequest {

	// HMAC key derived from the configured hash key, computed once
	private static String cachedKey = null;

	public SignedQueryRequest(String url, HttpMethod method, JSONObject content) {
		super(url, method, new HashMap());

		String key;
		String sigKey;
		Map connection = ConfigManager.getInstance().getMap("libModuleUtils", "Connection");
		key = (String) connection.get("SigKey");
		sigKey = (String) connection.get("HashKey");
		if (sigKey == null) {
			// Only logs; construction continues and the null value reaches decodeKey.
			Logger.error("You need to configure the hash key");
		}

		if (cachedKey == null) {
			cachedKey = KeyUtils.decodeKey(sigKey);
		}
		sigKey = cachedKey;

		// The signature covers exactly the JSON text that content.toString() produces, which is
		// also the text sent as content.
		String hex = hmacSha256Hex(content.toString(), sigKey);

		getParams().put("content", content.toString());
		if (key != null) {
			// sig_kv is sent only when SigKey is configured.
			getParams().put("sig_kv", key);
		}
		getParams().put("signature", hex);

		Logger.debug("QueryForm", getParams().toString());

	}

	/**
	 * The first argument is the message being signed; the second is the key text, used as UTF-8
	 * bytes.
	 */
	private static String hmacSha256Hex(String secret, String key) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			byte[] hmacSha256;
			try {
				mac.init(new SecretKeySpec(key.getBytes("UTF-8"),
						"HmacSHA256"));
				hmacSha256 = mac.doFinal(secret.getBytes("UTF-8"));
			} catch (InvalidKeyException e1) {
				e1.printStackTrace();
				hmacSha256 = null;
			} catch (IllegalStateException e1) {
				e1.printStackTrace();
				hmacSha256 = null;
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
				hmacSha256 = null;
			}

			StringBuffer result = new StringBuffer();
			for (int i = 0; i < hmacSha256.length; i++) {
				int j = hmacSha256[i];
				// Formatter prints a Byte with %x as unsigned, so a byte of -1 becomes "ff"; the
				// 32-byte digest yields 64 lowercase hex characters.
				result.append(String.format("%02x", Byte.valueOf((byte) j)));
			}

			return result.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		// Reached only when the platform lacks HmacSHA256.
		return null;
	}
}
