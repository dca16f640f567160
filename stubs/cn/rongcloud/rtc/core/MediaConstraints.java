/*
 * Stand-in for the media engine (WebRTC-style, native in the product): key/value constraints.
 * Real: plain lists of pairs; the stand-in PeerConnection reads OfferToReceiveAudio/Video and IceRestart.
 */
package cn.rongcloud.rtc.core;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {

    public static class KeyValuePair {
        private final String key;
        private final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return key + ": " + value;
        }
    }

    public final List<KeyValuePair> mandatory = new ArrayList<>();
    public final List<KeyValuePair> optional = new ArrayList<>();

    /**
     * Value of the key, mandatory entries first, then optional ones; null when absent.
     */
    String find(String key) {
        for (KeyValuePair pair : mandatory) {
            if (pair != null && key.equals(pair.getKey())) {
                return pair.getValue();
            }
        }
        for (KeyValuePair pair : optional) {
            if (pair != null && key.equals(pair.getKey())) {
                return pair.getValue();
            }
        }
        return null;
    }

    private static String stringify(List<KeyValuePair> list) {
        StringBuilder builder = new StringBuilder("[");
        for (KeyValuePair pair : list) {
            if (builder.length() > 1) {
                builder.append(", ");
            }
            builder.append(pair);
        }
        return builder.append("]").toString();
    }

    @Override
    public String toString() {
        return "mandatory: " + stringify(mandatory) + ", optional: " + stringify(optional);
    }
}
