// Stand-in for the IM client library: io.rong.imlib.IRongCoreListener (connection states, and the
// receive-listener type that hosts hand to modules).
package io.rong.imlib;

public interface IRongCoreListener {

    interface ConnectionStatusListener {

        enum ConnectionStatus {
            CONNECTED(0),
            UNCONNECTED(1),
            KICKED_OFFLINE_BY_OTHER_CLIENT(2),
            SIGN_OUT(3);

            private final int value;

            ConnectionStatus(int value) {
                this.value = value;
            }

            public int getValue() {
                return value;
            }

            /** An unknown value gives UNCONNECTED. */
            public static ConnectionStatus valueOf(int value) {
                for (ConnectionStatus s : values()) {
                    if (s.value == value) {
                        return s;
                    }
                }
                return UNCONNECTED;
            }
        }
    }

    /** Handed to modules in onServiceConnected; this stand-in passes null. */
    interface OnReceiveMessageListener {
    }
}
