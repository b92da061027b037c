/*
 * Uploads each file of a chat message not yet marked sent, logging analytics for each attempt and
 * failure. Once every pending file has ended without failures, the message gets status 3. The
 * constructor creates one connection per remaining file and counts it in pendingCount, and
 * upload() then starts them. Every finish or failure decrements the count, and the callback that
 * reaches zero notifies the listener of success or failure according to hasFailed. Each file's
 * FileSendSuccess flag is saved as it ends, so a later task skips files already sent.
 */
package com.galmelin.instamessage.free.chat.transfer;

import android.annotation.SuppressLint;

import com.ZALLANEX.DataEngine.S3Connection;
import com.galmelin.instamessage.free.account.AccountManager;
import com.galmelin.instamessage.free.account.FlurryReporter;
import com.galmelin.instamessage.free.account.UserProfile;
import com.galmelin.instamessage.free.chat.receive.ChatMessage;
import com.tormerio.util.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UploadTask extends TransferTask {
    /**
     * Once any part fails, the whole task reports failure even if later parts succeed.
     */
    boolean hasFailed = false;

    public UploadTask(String bucket , ChatMessage message, TransferListener listener)
    {
        super(bucket, message, listener);

        initConnections();
    }

    @SuppressLint("ParserError")
    private void initConnections() {
        // A null message leaves no connections, so upload() does nothing and the listener is never
        // called.
        if(message==null) {
            return;
        }
        results = message.getFiles();
        folder = message.getUserId();
        for (int i = 0;i < results.size();i++) {
            final int index = i;
            boolean isResend = false;
            Map<String,Object> subResult = results.get(index);
            // A true flag skips the file as already sent. A false flag marks a retry, which
            // switches the event names to ReSend. A missing flag means a first attempt.
            if (subResult.get("FileSendSuccess") != null) {
                boolean sendSucess = (Boolean) subResult.get("FileSendSuccess");
                if (sendSucess) {
                    continue;
                } else {
                    isResend = true;
                }
            }
            String msgtype = message.getType();
            if ("Audio".equalsIgnoreCase(msgtype)) {
                // Audio FileSize is rounded to the nearest integer by adding 0.5 and truncating:
                // 3.6 gives 4 and 3.4 gives 3.
                float length = Float.parseFloat(String.valueOf(subResult.get("FileSize")));
                int len = (int) (length + 0.5);
                Map<String, String> ps = new HashMap<String,String>();
                ps.put("length", String.valueOf(len));
                FlurryReporter.logEvent(isResend ? "ReSend_AudioMessage": "Send_AudioMessage", ps);
            } else if ("Image".equalsIgnoreCase(msgtype)) {
                // With two files, index 0 is the thumbnail and index 1 the original. A single file
                // counts as the original.
                if (results.size() == 2 && index == 0) {
                    Map<String, String> ps = new HashMap<String,String>();
                    String bucket=FlurryReporter.getSmallFileSizeBucket(subResult);
                    ps.put("size",bucket);
                    FlurryReporter.logEvent(isResend ? "ReSend_ImageMessage_Thumbnail": "Send_ImageMessage_Thumbnail", ps);
                } else if (results.size() == 2 && index == 1 || results.size() == 1) {
                    Map<String, String> ps = new HashMap<String,String>();
                    String bucket=FlurryReporter.getLargeFileSizeBucket(subResult);
                    ps.put("size",bucket);
                    FlurryReporter.logEvent(isResend ? "ReSend_ImageMessage_Original": "Send_ImageMessage_Original", ps);
                }
            }
            S3Connection currentSDKConnection = new S3Connection (handler);
            currentSDKConnection.setOnConnFailListener(new S3Connection.OnConnFailListener() {
                @Override
                public void onConnFail(String content) {
                    // The part is marked failed before analytics run, so the count and status are
                    // updated even if logging throws.
                    markPartFailed(index);
                    Logger.log("ihsimage","s3OpFailed "+content);
                    String msgtype = message.getType();

                    if ("Audio".equalsIgnoreCase(msgtype)) {
                        Map<String, String> ps = new HashMap<String,String>();
                        ps.put("fail", "sendFileFailed");
                        ps.put("errorMessage", content);
                        FlurryReporter.logEvent("Send_AudioMessage_Failed", ps);
                    } else if ("Image".equalsIgnoreCase(msgtype)) {
                        Map<String, String> ps = new HashMap<String,String>();
                        String msg = "sendFileOriginalFailed";
                        // The failure is labelled as a thumbnail only for index 0 of a two-file
                        // message.
                        if (index == 0 && results.size() == 2) {
                            msg = "sendFileThumbnailFailed";
                        }
                        ps.put("fail", msg);
                        ps.put("errorMessage", content);
                        FlurryReporter.logEvent("Send_ImageMessage_Failed", ps);
                    }
                }
            });
            currentSDKConnection.setOnConnFinishListener(new S3Connection.OnConnFinishListener() {
                @Override
                public void onConnFinish(String content) {
                    boolean counted = false;
                    try {
                        // The response body is parsed as JSON, and its Result value is stored as
                        // the file's RemoteURL.
                        JSONObject json = new JSONObject(content);
                        Map<String,Object> subResult = results.get(index);
                        subResult.put("FileSendSuccess", true);
                        subResult.put("RemoteURL", json.get("Result"));
                        message.setFiles(results);
                        message.save();
                        pendingCount--;
                        // If parsing or saving throws before the decrement, the catch marks the
                        // part failed so pendingCount still reaches zero. If a later step throws,
                        // counted prevents a second decrement.
                        counted = true;
                        if(pendingCount==0) {
                            // On failure the status stays 2, as set earlier by markPartFailed.
                            if (hasFailed) {
                                listener.onTransferFailure(UploadTask.this);
                                return;
                            }
                            // status 3: sent
                            message.setStatus(3);
                            message.save();
                            if(listener!=null)
                                listener.onTransferSuccess(UploadTask.this);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (!counted) {
                            markPartFailed(index);
                        }
                    }
                }
            });
            // Connections are keyed by the index of their file, so upload sends each one that
            // file; pendingCount ends equal to the number of files not skipped.
            connections.put(index, currentSDKConnection);
            pendingCount++;
        }
    }

    /**
     * Records one part's failure as status 2, saves it, and decrements the count. If this was the
     * last outstanding part, it reports failure itself. For example, with two files where the
     * first fails (2→1) and the second succeeds (1→0), the success callback reports failure
     * instead.
     */
    private void markPartFailed(int index) {
        Map<String,Object> subResult = results.get(index);
        subResult.put("FileSendSuccess", false);
        // status 2: send failed
        message.setStatus(2);
        message.setFiles(results);
        message.save();
        hasFailed = true;
        pendingCount--;
        if(pendingCount==0&&listener!=null) {
            listener.onTransferFailure(this);
        }
    }

    public void upload() {
        if(connections!=null && connections.size()>0) {
            int count=results.size();

            for (int i = 0; i < count; i++) {
                // Files skipped as already sent have no connection at their index.
                S3Connection currentSDKConnection = connections.get(i);
                if (currentSDKConnection==null) {
                    continue;
                }
                Map<String,Object> result = results.get(i);
                // The same seconds value goes into both the key and putObject.
                long currentSec = AccountManager.getServerTime()/1000L;
                UserProfile profile = AccountManager.getProfile();
                String key = "";
                if (message.getType().equals("Image")) {
                    // The key ends in _r_o for an original image, _r_t for a thumbnail, and _r
                    // otherwise. For uid 42 at 1000 s, the second of two image files gets
                    // "42_1000_r_o".
                    if (count == 1 || (i == 1 && count == 2))
                        key =  profile.attributes.uid + "_" + currentSec + "_r_o";
                    else
                        key =  profile.attributes.uid + "_" + currentSec + "_r_t";
                } else
                    key =  profile.attributes.uid + "_" + currentSec + "_r";
                Logger.log("ihsimage", "currentTime=" + currentSec);
                currentSDKConnection.putObject(bucket, currentSec, String.valueOf(result.get("LocalPath")), key, folder);
            }

        }


    }

    @Override
    public void cancelAll() {
        super.cancelAll();

    }
}
