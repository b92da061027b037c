package com.galmelin.instamessage.free.view;

/**
 * What PlayWithCircularProgressBar shows over its progress ring: nothing, the spinner, or the play,
 * stop or refresh button. The values are the ones its "state" layout attribute takes, in the order
 * setState handles them.
 */
public enum ControlState {
    SHOW_NONE(0),
    SHOW_PROGRESSBAR(1),
    SHOW_PLAY(2),
    SHOW_STOP(3),
    SHOW_REFRESH(4);

    private final int value;

    ControlState(int value) {
        this.value = value;
    }

    /**
     * An unknown value gives SHOW_NONE.
     */
    public static ControlState fromValue(int value) {
        for (ControlState state : values()) {
            if (state.value == value) {
                return state;
            }
        }
        return SHOW_NONE;
    }
}
