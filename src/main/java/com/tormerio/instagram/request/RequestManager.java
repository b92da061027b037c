package com.tormerio.instagram.request;

import com.tormerio.instagram.http.HttpRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared state of the Instagram requests: the requests it holds and the CSRF token carried in the
 * session cookie.
 */
public class RequestManager
{
    private static RequestManager instance;
    private final List<HttpRequest> requests = new ArrayList<HttpRequest>();

    public static synchronized RequestManager getInstance()
    {
        if (instance == null)
            instance = new RequestManager();
        return instance;
    }

    /**
     * The value of the csrftoken cookie in a "name=value; name=value" cookie string, or null when
     * it has none.
     */
    public String getToken(String cookie)
    {
        if (cookie == null)
            return null;
        String[] parts = cookie.split(";");
        for (int i = 0; i < parts.length; i++)
        {
            String part = parts[i].trim();
            if (part.startsWith("csrftoken="))
                return part.substring("csrftoken=".length());
        }
        return null;
    }

    // Cancels and forgets every request held here
    public void cancelAll()
    {
        List<HttpRequest> pending;
        synchronized (requests)
        {
            pending = new ArrayList<HttpRequest>(requests);
            requests.clear();
        }
        for (HttpRequest request : pending)
            request.cancel();
    }
}
