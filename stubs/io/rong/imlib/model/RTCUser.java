// Stand-in for the IM client library: io.rong.imlib.model.RTCUser, one member of an RTC room with a
// copy of its user data ("uris", "mcu_uris", "extra", ...).
package io.rong.imlib.model;

import java.util.Map;

public class RTCUser {

    private final String uid;
    private final Map<String, String> data;

    public RTCUser(String uid, Map<String, String> data) {
        this.uid = uid;
        this.data = data;
    }

    public String getUid() {
        return uid;
    }

    public Map<String, String> getData() {
        return data;
    }

    @Override
    public String toString() {
        return "RTCUser{uid=" + uid + ", data=" + data + "}";
    }
}
