/*
 * Payload posted on "LOGIN_USER_S3_FILE_UPLOADED" to report an element's attribute-update outcome.
 */
package com.galmelin.instamessage.free.profile.upload;

public class ElementUploadResult {

	public ElementType elementType;
	public boolean success;
	public String elementPath;

}
