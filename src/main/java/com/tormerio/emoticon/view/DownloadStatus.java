package com.tormerio.emoticon.view;

/**
 * Download state of a sticker item; value is what the received_sticker table stores.
 */
public enum DownloadStatus {
    Unknown(0),
    Unsupported(1),
    Downloading(2),
    DownloadSuccess(3),
    DownloadFailure(4);

    public final int value;

    DownloadStatus(int value) {
        this.value = value;
    }

    /**
     * Unknown for a value matching no constant.
     */
    public static DownloadStatus fromValue(int value) {
        for (DownloadStatus status : values()) {
            if (status.value == value) {
                return status;
            }
        }
        return Unknown;
    }
}
