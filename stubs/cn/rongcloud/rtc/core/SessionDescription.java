/*
 * Stand-in for the media engine (WebRTC-style, native in the product): session description.
 * Real: a plain value holder (type + SDP text) with a JSON rendering for logs.
 */
package cn.rongcloud.rtc.core;

import org.json.JSONObject;

public class SessionDescription {

    /** Wire names are type.name().toLowerCase(), so the constants must be exactly these. */
    public enum Type {
        OFFER,
        PRANSWER,
        ANSWER;

        public String canonicalForm() {
            return name().toLowerCase();
        }
    }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }

    /** Never null and never throws: it is used in failure paths of the callers. */
    public String toJsonString() {
        String typeName = type == null ? "" : type.canonicalForm();
        String sdp = description == null ? "" : description;
        return "{\"type\":" + JSONObject.quote(typeName) + ",\"sdp\":" + JSONObject.quote(sdp) + "}";
    }

    @Override
    public String toString() {
        return toJsonString();
    }
}
