// Stand-in for the IM client library: io.rong.imlib.model.Conversation (only the conversation type
// that RTC rooms use).
package io.rong.imlib.model;

public class Conversation {

    private Conversation() {
    }

    public enum ConversationType {
        RTC_ROOM
    }
}
