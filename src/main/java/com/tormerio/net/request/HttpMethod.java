/*
 * Lists the request kinds whose cases HttpRequest.execute builds connections for.
 */
package com.tormerio.net.request;

public enum HttpMethod {
	GET, POST, MULTIPART_POST, DELETE;
}
