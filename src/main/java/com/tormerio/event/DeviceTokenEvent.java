package com.tormerio.event;

/** The push service handed the device a registration token. */
public class DeviceTokenEvent extends Event {

    private final String token;

    public DeviceTokenEvent(String token) {
        super(EventType.GCM_TOKEN_RECEIVED);
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
