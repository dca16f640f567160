// Stand-in for the IM client library: io.rong.imlib.model.Conversation (the conversation type that
// RTC rooms use, and one other kind of conversation for the routers to tell apart).
package io.rong.imlib.model;

public class Conversation {

    private Conversation() {
    }

    public enum ConversationType {
        PRIVATE,
        RTC_ROOM
    }
}
