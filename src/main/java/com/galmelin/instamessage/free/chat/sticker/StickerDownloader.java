/*
 * Process-wide singleton that downloads sticker zip files through a request queue constructed with
 * 5, and answers where a sticker is stored and whether it is still queued. Requests are tagged
 * with the sticker name so getPending can find them.
 */
package com.galmelin.instamessage.free.chat.sticker;

import com.galmelin.instamessage.free.activity.IMApplication;
import com.eltevia.network.NetworkRequestQueue;
import com.eltevia.network.FileDownloadRequest;
import com.eltevia.network.ResponseListener;
import com.tormerio.util.Logger;

import java.io.File;

public class StickerDownloader {

    private static StickerDownloader instance = new StickerDownloader();
    private NetworkRequestQueue downloadQueue = new NetworkRequestQueue(5);

    static public StickerDownloader getInstance() {
        return instance;
    }

    public void download(String stickerName, ResponseListener listener) {
        FileDownloadRequest request = new FileDownloadRequest(this.getDownloadUrl(stickerName), this.getLocalPath(stickerName), listener);
        request.setTag(stickerName);
        this.downloadQueue.submit(request);
    }

    public boolean isDownloaded(String stickerName) {
        // Checks only the queue for a request tagged with this name, never the file on disk.
        return !this.downloadQueue.getPending(stickerName).isEmpty();
    }

    public String getLocalPath(String stickerName) {
        // Creates the emoticons/Sticker/v1 folder under the app files dir on first use; e.g. the
        // name "cat" maps to <filesDir>/emoticons/Sticker/v1/cat.zip.
        File emoticonDir = new File(IMApplication.getInstance().getFilesDir(), "emoticons/Sticker/v1");
        if (!emoticonDir.exists()) {
            emoticonDir.mkdirs();
        }

        File folder = new File(emoticonDir, stickerName + ".zip");
        return folder.getAbsolutePath();
    }

    public String getDownloadUrl(String stickerName) {
    	
    	// Logger.isDebug chooses between two hosts; both URLs share the same path, ending in the
    	// sticker name plus .zip.
    	if (Logger.isDebug()) {			
			return "https://stickers-dev.example/emoticons/staticstickers/group/v1/" + stickerName + ".zip";
		}else{
			return "https://cdn.example/emoticons/staticstickers/group/v1/" + stickerName + ".zip";
		}
    }
}
