/*
 * Asks the media scanner to index one file. The constructor connects, the connect callback starts
 * the scan with a null MIME type, and the connection is closed once the scan reports back the same
 * path.
 */
package com.galmelin.instamessage.free.media;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.text.TextUtils;

public class SingleFileScanner implements MediaScannerConnection.MediaScannerConnectionClient {
	private MediaScannerConnection scanner;
	private String filePath;

	public SingleFileScanner(Context context, String filePath) {
		this.filePath = filePath;
		scanner = new MediaScannerConnection(context, this);
		scanner.connect();
	}

	@Override
	public void onMediaScannerConnected() {
		scanner.scanFile(filePath, null);
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		if (TextUtils.equals(path, filePath)) {
			scanner.disconnect();
		}
	}

}
