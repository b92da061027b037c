/*
 * Wraps the kevinsawicki HttpRequest library: a caller supplies a URL, method and parameter map,
 * calls execute to build and send the request, then reads the reply through getResponseBody. The
 * library request is only assigned inside execute, so execute must run before getRequest or
 * getResponseBody.
 */
package com.tormerio.net.request;

import java.util.HashMap;
import java.util.List;

import com.tormerio.util.Logger;

public class HttpRequest {

	private String url;
	private HttpMethod method;
	private HashMap params;
	private com.github.kevinsawicki.http.HttpRequest request;
	/**
	 * Defaults of 10 s to connect and 30 s to read, in milliseconds as the library expects; only
	 * the connect timeout has a setter.
	 */
	private int connectTimeout = 10000;
	private int readTimeout = 30000;
	private List parts;

	public HttpRequest(String url, HttpMethod method, HashMap params) {
		this.url = url;
		this.method = method;
		this.params = params;
	}

	public com.github.kevinsawicki.http.HttpRequest getRequest() {
		return request;
	}

	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public HttpMethod getMethod() {
		return method;
	}

	public HashMap getParams() {
		return params;
	}

	public boolean execute() {

		Logger.verbose("Parameters", String.valueOf(params));

		switch (getMethod()) {
		case POST:
			// form encodes the parameter map as a URL-encoded request body.
			request = com.github.kevinsawicki.http.HttpRequest.post((CharSequence) url).form(params).connectTimeout(connectTimeout)
					.readTimeout(readTimeout);

			break;
		case MULTIPART_POST:
			request = com.github.kevinsawicki.http.HttpRequest
					.post((CharSequence) url);

			if (params != null) {
				for (Object key : params.keySet()) {
					// Every parameter value must be a String here, or the cast throws
					// ClassCastException.
					String value = (String) params.get(key);
					request.part((String) key, value);
				}
			}

			if (parts != null) {
				for (Object data : parts) {
					// Each element of parts must be a FormPart, or the cast throws.
					FormPart part = (FormPart) data;
					request.part(part.getName(), part.getFileName(), part.getContentType(),
							part.getContent());

				}
			}
			request.connectTimeout(
					connectTimeout).readTimeout(readTimeout);

			break;

		case GET:
			// The true flag makes the library URL-encode the parameters into the query string, as
			// DELETE does below.
			request = com.github.kevinsawicki.http.HttpRequest.get(url, params,
					true).connectTimeout(connectTimeout)
					.readTimeout(readTimeout);
			break;
		case DELETE:
			request = com.github.kevinsawicki.http.HttpRequest.delete(
					url, params, true).connectTimeout(
					connectTimeout).readTimeout(readTimeout);

			break;
		// A new HttpMethod constant needs its own case, since otherwise request keeps its prior
		// value, or null, when ok is called.
		default:
			break;
		}

		// ok sends the request and is true only for status 200, so other 2xx codes count as
		// failure.
		boolean ok = request.ok();

		return ok;
	}

	public String getResponseBody() {
		return getRequest().body();
	}

}
