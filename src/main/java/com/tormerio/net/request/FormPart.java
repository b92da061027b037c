package com.tormerio.net.request;

import java.io.InputStream;

/**
 * One part of a multipart POST: its form name, the file name and content type it is sent with,
 * and its content.
 */
public class FormPart {

	private final String name;
	private final String fileName;
	private final String contentType;
	private final InputStream content;

	public FormPart(String name, String fileName, String contentType, InputStream content) {
		this.name = name;
		this.fileName = fileName;
		this.contentType = contentType;
		this.content = content;
	}

	public String getName() {
		return name;
	}

	public String getFileName() {
		return fileName;
	}

	public String getContentType() {
		return contentType;
	}

	public InputStream getContent() {
		return content;
	}
}
