/*
 * Integer codes for the progress of a file transfer and of its message, with INIT as unset.
 * fromCode returns null for codes outside 1 to 9, and toString prints the code.
 */
package com.galmelin.instamessage.free.model.file;

public enum FileState {
    INIT(Integer.MIN_VALUE),
    /**
     * Codes 1 to 3 track sending, 4 to 6 receiving and 7 to 9 the message itself, each as in
     * progress, failed or succeeded.
     */
    FILE_SENDING(1),
    FILE_SEND_FAILED(2),
    FILE_SEND_SUCCEEDED(3),
    FILE_RECEIVING(4),
    FILE_RECEIVE_FAILED(5),
    FILE_RECEIVE_SUCCEEDED(6),
    MSG_SENDING(7),
    MSG_SEND_FAILED(8),
    MSG_SEND_SUCCEEDED(9);

    public int code;

    FileState(int code) {
        this.code = code;
    }

    public static FileState fromCode(int code) {
        for(FileState s: values()) {
            if(s.code == code) {
                return s;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return String.valueOf(code);
    }
}
