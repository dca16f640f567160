// Stand-in for the IM client library: io.rong.imlib.model.Message, one received message as the
// in-process server delivers it (the content is already rebuilt from object name and bytes).
package io.rong.imlib.model;

public class Message {

    private final Conversation.ConversationType conversationType;
    private final String targetId;
    private final String senderUserId;
    private final String objectName;
    private final MessageContent content;
    private final String uId;

    public Message(Conversation.ConversationType conversationType, String targetId,
            String senderUserId, String objectName, MessageContent content, String uId) {
        this.conversationType = conversationType;
        this.targetId = targetId;
        this.senderUserId = senderUserId;
        this.objectName = objectName;
        this.content = content;
        this.uId = uId;
    }

    public Conversation.ConversationType getConversationType() {
        return conversationType;
    }

    /** The room id for RTC_ROOM messages. */
    public String getTargetId() {
        return targetId;
    }

    public String getSenderUserId() {
        return senderUserId;
    }

    public String getObjectName() {
        return objectName;
    }

    public MessageContent getContent() {
        return content;
    }

    public String getUId() {
        return uId;
    }

    @Override
    public String toString() {
        return "Message{type=" + conversationType + ", targetId=" + targetId + ", sender="
                + senderUserId + ", objectName=" + objectName + ", uId=" + uId + "}";
    }
}
