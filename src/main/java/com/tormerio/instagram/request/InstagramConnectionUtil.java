package com.tormerio.instagram.request;

import android.text.TextUtils;

import com.tormerio.util.Logger;
import com.tormerio.instagram.http.HttpRequest;
import com.tormerio.instagram.http.ResultListener;
import com.tormerio.instagram.http2.HttpMethod;
import com.tormerio.instagram.impl.SessionManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class InstagramConnectionUtil
{
    private static char[] key;

    static
    {
        System.loadLibrary("hmac");
        key = new char[]{};
    }

    public static HttpRequest addCookieHeader(HttpRequest request)
    {
        if (!TextUtils.isEmpty(SessionManager.getExistingInstance().getCookie()))
            request.addHeader("Cookie", SessionManager.getExistingInstance().getCookie());
        return request;
    }

    private static HttpRequest signBody(HttpRequest request, JSONObject params)
    {
        if (params != null)
        {
            try
            {
                String cookie = SessionManager.getExistingInstance().getCookie();
                if (cookie != null)
                    params.put("_cstrtoken", RequestManager.getInstance().getToken(cookie));
            }
            catch (JSONException exception)
            {
            }
            String strBody = params.toString();
            request.setRequestBody(new StringBuffer().append("signed_body=").append(hmacHex(key, strBody)).append(".").append(urlEncode(strBody)).append("&ig_sig_key_version=4").toString());
        }
        return request;
    }

    public static HttpRequest createRequest(boolean isPrivate, String url, JSONObject params, HttpMethod method, ResultListener listener)
    {
        HttpRequest request = new HttpRequest(url, method, null, listener);
        if (isPrivate)
        {
            request = signBody(addDefaultHeaders(request), params);
            if (!TextUtils.equals(url, "https://i.instagram.com/api/v1/accounts/login/"))
                request = addCookieHeader(request);
        }
        return request;
    }

    public static String urlEncode(String value)
    {
        String str = null;
        try
        {
            str = URLEncoder.encode(value, "UTF-8");
        }
        catch (UnsupportedEncodingException exception)
        {
            exception.printStackTrace();
        }
        return str;
    }

    public static String hmacHex(char[] hmacKey, String data)
    {
        String str = null;
        if (hmacKey.length > 0)
        {
            byte[] digest = doHmac(hmacKey, data);
            StringBuffer buffer = new StringBuffer();
            Logger.log("aadadsd  asda s " + digest.length);
            for (int i = 0; i < digest.length; i++)
            {
                buffer.append(String.format("", new Object[]{Byte.valueOf(digest[i])}));
            }
            str = buffer.toString();
        }
        return str;
    }

    private static native byte[] doHmac(char[] hmacKey, String data);

    private static HttpRequest addDefaultHeaders(HttpRequest request)
    {
        request.addHeader("Accept-Language", "");
        request.addHeader("User-agent", "Instagram 6.8.1 Android (19/4.4.2; 480dpi; 1080x1776; LGE/google; Nexus 5; hammerhead; hammerhead; en_US)");
        request.addHeader("Accept", "*/*");
        request.addHeader("Content-Type", "application/x-www-form-urlencoded");
        request.addHeader("Accept-Encoding", "gzip, deflate");
        request.addHeader("Connection", "keep-alive");
        return request;
    }
}
