/*
 * Runs one HTTP request with HttpURLConnection. execute opens the connection and applies timeout,
 * redirect, cache and header settings. For POST or PUT it fixes the body length, then hands the
 * output stream to a RequestExecutor to write. It reads the status, headers and body and reports
 * each through that executor. The connection stays in a field so getHeaders can return its header
 * map afterwards, and it is disconnected in finally on every path.
 */
package com.tormerio.instagram.http2;

import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.tormerio.instagram.net.util.DelegatingInputStream;
import com.tormerio.instagram.net.util.MapUtils;
import com.tormerio.instagram.net.util.StreamUtils;
import com.tormerio.util.Logger;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class UrlConnectionTask extends AbstractConnection {

  /**
   * Reset to null at the start of each execute and kept after disconnect, so getHeaders sees the
   * last response's headers.
   */
  private HttpURLConnection connection;

  public UrlConnectionTask() {

  }

  /**
   * Returns the connection's own map, with a list of values per name, or an empty map before a
   * connection exists or if reading fails.
   */
  @Override
  public Map getHeaders() {
    Map headers = new HashMap();
    try {
      if (connection != null && connection.getHeaderFields() != null) {

        headers = connection.getHeaderFields();
      }
    } catch (Exception localException) {
      Logger.log("err:" + localException.getMessage());
    }
    return headers;
  }

  /**
   * Codes of 400 and above count as errors: 404 and 500 read the error stream, while 302 reads the
   * normal stream.
   */
  private boolean isErrorStatus(int statusCode) {
    return (statusCode >= HttpURLConnection.HTTP_BAD_REQUEST);
  }

  @Override
  protected void execute(String url,
                         RequestParams params,
                         ResponseListener listener,
                         Handler handler,
                         boolean blocking) {
    boolean hasBody = false;
    BufferedOutputStream outputStream = null;
    DelegatingInputStream inputStream = null;
    // This transport also carries the file engine's and the libraries' requests, so starting one
    // no longer cancels every request held by the Instagram RequestManager.
    connection = null;
    RequestExecutor executor;
    params.url = url;
    executor = new RequestExecutor(listener, handler, blocking);
    try {
      URL u = new URL(params.url);
      connection = (HttpURLConnection) u.openConnection();

      connection.setConnectTimeout(params.connectTimeout);
      connection.setReadTimeout(params.readTimeout);
      connection.setDoInput(true);
      // The enum constant's name is the verb string, for example POST.
      connection.setRequestMethod(params.method.toString());

      if (params.followRedirects != null) {
        connection.setInstanceFollowRedirects(params.followRedirects);
      }
      // Null keeps the connection's default caching.
      if (params.useCaches != null) {
        connection.setUseCaches(params.useCaches);
      }
      // From API level 14 on, asks for the connection to be closed after the response instead of
      // kept alive for reuse.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        connection.setRequestProperty("Connection", "close");
      }
      // The first value for a name replaces any property already set, including the Connection
      // header above; later values are added alongside it.
      if (!MapUtils.isEmpty(params.headers.getMap())) {
        for (Map.Entry<String, List<String>> entry : params.headers.getMap().entrySet()) {
          List<String> value = entry.getValue();
          if (value != null) {
            String key = entry.getKey();
            boolean first = true;
            for (String header : value) {
              if (first) {
                connection.setRequestProperty(key, header);
                first = false;
              } else {
                connection.addRequestProperty(key, header);
              }
            }
          }
        }
      }
      // Fixed-length streaming needs the exact byte count up front; body wins over file, and file
      // over stream.
      if (params.method == HttpMethod.POST || params.method == HttpMethod.PUT) {
        if (params.body != null) {
          hasBody = true;
          connection.setFixedLengthStreamingMode(params.body.length);
        } else if (params.file != null) {
          hasBody = true;
          connection.setFixedLengthStreamingMode((int) params.file.length());
        } else if (params.stream != null) {
          hasBody = true;
          // buffer the whole stream so its length is known for fixed-length streaming
          byte[] buffer = new byte[params.bufferSize];
          ByteArrayOutputStream bos = new ByteArrayOutputStream();
          for (; ; ) {
            int c = params.stream.read(buffer);
            if (c == -1) {
              byte[] ba = bos.toByteArray();
              // The buffered bytes are left on params.body, so the stream's contents stay on
              // params after this call.
              params.body = ba;
              connection.setFixedLengthStreamingMode(params.body.length);
              break;
            }
            bos.write(buffer, 0, c);
          }
        }
      }
      // Without a body, outputStream stays null and is still passed to writeRequest.
      if (hasBody) {
        connection.setDoOutput(true);
        outputStream = new BufferedOutputStream(connection.getOutputStream());
      }
      executor.writeRequest(outputStream, params);

      // A cancel before connecting returns without notifying; finally still disconnects.
      if (params.getCancelState().isCancelled()) {
        return;
      }
      connection.connect();

      if (params.getCancelState().isCancelled()) {
        return;
      }

      int code = connection.getResponseCode();
      String msg = connection.getResponseMessage();

      Map<String, List<String>> headers = connection.getHeaderFields();

      Map<String, String> headersCleared = new HashMap<String, String>(0);
      // Several values for one name are joined with commas: [a, b] becomes a,b.
      for (Map.Entry<String, List<String>> header : headers.entrySet()) {
        String key = header.getKey();
        String value = TextUtils.join(",", header.getValue());
        headersCleared.put(key, value);
      }
      executor.notifyResponseReceived(code, msg, headersCleared, params);
      if (isErrorStatus(code)) {
        // The error stream can be null when no error body was sent, so an empty stream stands in;
        // 4xx and 5xx replies are still read and end with a success notification.
        inputStream = new DelegatingInputStream(new BufferedInputStream(connection.getErrorStream() != null
            ? connection.getErrorStream() : new ByteArrayInputStream(new byte[0])));
      } else {
        inputStream = new DelegatingInputStream(new BufferedInputStream(connection.getInputStream()));
      }
      executor.readResponse(inputStream, params);

      executor.notifyConnectionSuccess(params);

    } catch (Exception e) {
      e.printStackTrace();
      executor.notifyConnectionFail(e, params);
    } finally {
      // Runs on every path, including the cancel returns, closing both streams and releasing the
      // connection.
      StreamUtils.close(inputStream);
      StreamUtils.close(outputStream);
      if (connection != null) {
        connection.disconnect();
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

}
