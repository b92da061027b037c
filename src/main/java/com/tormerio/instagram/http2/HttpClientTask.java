/*
 * Runs one HTTP request with Apache HttpClient. execute builds a request object for the verb and
 * applies per-request timeouts, redirect, cache and header settings. It attaches a POST or PUT
 * body, sends the request through a client shared by every instance, and reports status, body and
 * outcome through a RequestExecutor. The response stays in a field so getHeaders can read it after
 * execute. Cancellation is checked through params before sending and after the response arrives,
 * and the request is aborted in finally on every path.
 */
package com.tormerio.instagram.http2;

import android.os.Handler;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import com.tormerio.instagram.net.util.DelegatingInputStream;
import com.tormerio.instagram.net.util.MapUtils;
import com.tormerio.instagram.net.util.StreamUtils;
import com.tormerio.util.Logger;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Transport built on Apache HttpClient (httpclientandroidlib is its Android repackaging). Every instance shares one static client and connection
 * manager.
 */
class HttpClientTask extends AbstractConnection {

    /**
     * Built once by getHeaders' neighbour getHttpClient under the class lock and reused by all
     * instances, so every request shares its connection pool.
     */
    private static DefaultHttpClient sharedClient;
    private DefaultHttpClient client;
    /**
     * Per-call state that execute clears first; getHeaders reads response, so it reflects only the
     * most recent execute.
     */
    private HttpResponse response;
    private HttpRequestBase request;

    public HttpClientTask() {
    }

    /**
     * Maps each HttpMethod to its HttpClient request class. POST and PUT yield entity-enclosing
     * types, which execute relies on when it casts the request to attach a body.
     */
    public HttpRequestBase createRequest(HttpMethod method) {
        HttpRequestBase result;
        switch (method) {
            case GET:
                result = new HttpGet();
                break;
            case POST:
                result = new HttpPost();
                break;
            case HEAD:
                result = new HttpHead();
                break;
            case PUT:
                result = new HttpPut();
                break;
            case DELETE:
                result = new HttpDelete();
                break;
            default:
                result = new HttpGet();
        }
        return result;
    }

    /**
     * Groups response headers by name and keeps every value in arrival order: Set-Cookie a then
     * Set-Cookie b gives {Set-Cookie=[a, b]}. Returns an empty map before any response exists or
     * if reading the headers throws.
     */
    @Override
    public Map getHeaders() {
        Map headers = new HashMap();
        try {
            if (response != null && response.getAllHeaders() != null && response.getAllHeaders().length > 0) {
                Header[] tempHeaders = response.getAllHeaders();
                for (Header tempHeader : tempHeaders) {
                    String key = tempHeader.getName();
                    String value = tempHeader.getValue();

                    if (headers.containsKey(key)) {
                        List<String> v = (List<String>) headers.get(key);
                        v.add(value);
                    } else {
                        List<String> v = new ArrayList<String>();
                        v.add(value);
                        headers.put(key, v);
                    }
                }
            }
        } catch (Exception localException) {
            Logger.log("err:" + localException.getMessage());
        }
        return headers;
    }

    @Override
    protected void execute(String url, RequestParams params, final ResponseListener listener, Handler handler, boolean blocking) {
        DelegatingInputStream inputStream = null;
        InputStream fileStream = null;
        // Cleared before anything can throw, so a failed call leaves no earlier response for
        // getHeaders to return.
        client = null;
        response = null;
        params.url = url;
        RequestExecutor executor;
        executor = new RequestExecutor(listener, handler, blocking);
        request = null;
        try {
            request = createRequest(params.method);
            URI u = new URI(params.url);
            request.setURI(u);
            client = getHttpClient();

            // These params belong to this request. They override the shared client's params for
            // this request only, so timeouts and the redirect setting do not affect other
            // requests.
            HttpParams clientParams = request.getParams();
            // Both timeouts are in milliseconds; in HttpClient zero means wait without limit.
            HttpConnectionParams.setConnectionTimeout(clientParams, params.connectTimeout);
            HttpConnectionParams.setSoTimeout(clientParams, params.readTimeout);

            // Null leaves the shared client's own redirect handling in place.
            if (params.followRedirects != null) {
                HttpClientParams.setRedirecting(clientParams, params.followRedirects);
            }
            request.setParams(clientParams);

            if (Boolean.FALSE.equals(params.useCaches)) {
                // Only useCaches set to false adds no-cache.
                request.setHeader("Cache-Control", "no-cache");
            }

            // The first value for a name replaces any header already set under it, including the
            // no-cache Cache-Control above. Later values are appended, so Accept=[a, b] sends two
            // Accept headers.
            if (!MapUtils.isEmpty(params.headers.getMap())) {
                for (Map.Entry<String, List<String>> entry : params.headers.getMap().entrySet()) {
                    List<String> value = entry.getValue();
                    // A name mapped to a null list is skipped rather than sent empty.
                    if (value != null) {
                        String key = entry.getKey();
                        boolean first = true;
                        for (String header : value) {
                            if (first) {
                                request.setHeader(key, header);
                                first = false;
                            } else {
                                request.addHeader(key, header);
                            }
                        }
                    }
                }
            }



            // Only POST and PUT carry a body, chosen in the order body, then file, then stream;
            // for other verbs these fields are ignored.
            if (params.method == HttpMethod.POST || params.method == HttpMethod.PUT) {
                HttpEntityEnclosingRequestBase cr = (HttpEntityEnclosingRequestBase) request;
                if (params.body != null) {
                    InputStream postStream = new ByteArrayInputStream(params.body);

                    cr.setEntity(new StreamEntity(postStream, params.body.length, listener, blocking, handler, params));
                } else if (params.file != null) {
                    // Kept in fileStream so the finally block closes the file even when sending
                    // fails.
                    InputStream postStream = fileStream = new FileInputStream(params.file);

                    cr.setEntity(new StreamEntity(postStream, params.file.length(), listener, blocking, handler, params));
                } else if (params.stream != null) {
                    // The stream's length is not known, so it is read fully into memory in
                    // bufferSize chunks to give the entity an exact length; a 10,000-byte stream
                    // becomes a 10,000-byte array and entity length.
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    BufferedInputStream bin = new BufferedInputStream(params.stream);
                    byte[] buffer = new byte[params.bufferSize];
                    for (; ; ) {
                        int c = bin.read(buffer);
                        if (c == -1) {
                            byte[] ba = bos.toByteArray();
                            InputStream postStream = new ByteArrayInputStream(ba);
                            cr.setEntity(new StreamEntity(postStream, ba.length, listener, blocking, handler, params));
                            break;
                        }
                        bos.write(buffer, 0, c);
                    }
                    StreamUtils.close(bin);
                    StreamUtils.close(bos);
                }
            }

            // A cancel before sending returns without any notification; finally still closes the
            // streams and aborts the request.
            if (params.getCancelState().isCancelled()) {
                return;
            }
            response = client.execute(request);

            // A cancel during the exchange drops the response unread and sends no notification.
            if (params.getCancelState().isCancelled()) {
                request.abort();
                return;
            }

            int code = response.getStatusLine().getStatusCode();
            String msg = response.getStatusLine().getReasonPhrase();

            Header[] headers = response.getAllHeaders();

            // Unlike getHeaders, this map keeps one value per name, the last one seen: Set-Cookie
            // a then b passes Set-Cookie=b to the listener.
            Map headersCleared = new HashMap(0);

            for (Header header : headers) {
                headersCleared.put(header.getName(), header.getValue());
            }

            executor.notifyResponseReceived(code, msg, headersCleared, params);

            // A response without an entity, such as a HEAD reply, is read as an empty stream, so
            // readEntity and the success notification still run.
            InputStream in = response.getEntity() != null ? response.getEntity().getContent() : new ByteArrayInputStream(new byte[0]);
            inputStream = new DelegatingInputStream(in);
            executor.readEntity(inputStream, params, request);
            executor.notifyConnectionSuccess(params);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            executor.notifyConnectionFail(e, params);
        } catch (Exception e) {
            e.printStackTrace();
            executor.notifyConnectionFail(e, params);
        } finally {
            // Runs on every path, including the cancel returns; aborting the request ends its
            // connection whichever way execute finished.
            StreamUtils.close(inputStream);
            StreamUtils.close(fileStream);
            if (request != null) {
                request.abort();
            }
        }
    }

    /**
     * Only sets the canceled flag that HttpRequest checks; execute checks cancellation through
     * params.
     */
    @Override
    public void abort() {
        canceled = true;
    }


    /**
     * Creates the shared client on first use under the class lock, so concurrent first calls build
     * it only once. The thread-safe connection manager lets several tasks use it at the same time.
     * Plain http on 80 and https on 443 are registered, and expect-continue is off so bodies go
     * out without waiting for a 100 Continue reply. If setup throws, a default client is used
     * instead.
     */
    public synchronized DefaultHttpClient getHttpClient() {
        synchronized (HttpClientTask.class) {
            if (sharedClient == null) {
                try {
                    HttpParams params = new BasicHttpParams();
                    params.setBooleanParameter("http.protocol.expect-continue", false);
                    SchemeRegistry registry = new SchemeRegistry();
                    registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

                    registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
                    ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(params, registry);
                    sharedClient = new DefaultHttpClient(manager, params);
                } catch (Exception ex) {
                    sharedClient = new DefaultHttpClient();
                }
            }
            return sharedClient;
        }
    }
}
