/*
 * Lists three upload stages, each holding a numeric value that toString prints.
 */
package com.galmelin.instamessage.free.profile.audiosignature;

enum UploadStage {

    UPDATE_TO_IHS_SUCCEED (0),
    START_UPLOAD (1),
    UPLOAD_TO_S3_SUCCEED (2);

    public long value;

    UploadStage(long newValue) {
        this.value = newValue;
    }

    @Override
    public String toString() {
        return String.valueOf(this.value);
    }

    /**
     * Scans values() for a matching value and returns null when none matches, e.g. for 5.
     */
    public static UploadStage fromValue(long value) {
        UploadStage result = null;

        for (UploadStage entry : values()) {
            if (entry.value == value) {
                result = entry;
                break;
            }
        }
        return result;
    }
}
