/*
 * String constants used as field keys for user and room ids, invitation details, auto-mix flags,
 * the invitee timeout, agreement, answer code, multi-room entries and extras, along with the chat
 * room id prefix and the RC_RTC_SESSIONID, RC_ANCHOR_LIST and RC_RES_ keys.
 */
package cn.rongcloud.rtc.utils;

public interface RCConsts {
    String USERID = "userId";

    String ROOMID = "roomId";

    String INVITE_INFO = "inviteInfo";

    String INVITE_CONTENT = "inviteContent";

    String INVITE_SESSIONID = "inviteSessionId";

    String INVITER_USERID = "inviterUserId";

    String INVITER_ROOMID = "inviterRoomId";

    String INVITEE_USERID = "inviteeUserId";

    String INVITEE_ROOMID = "inviteeRoomId";

    String INVITER_USER_AUTOMIX = "inviterUserAutoMix";

    String INVITEE_USER_AUTOMIX = "inviteeUserAutoMix";

    String INVITEE_TIMEOUTTIME = "inviteeTimeoutTime";

    String AGREE = "agree";

    String MULTI_ROOM_KEY = "MultiRoomKey";

    String MULTI_ROOM_VALUE = "MultiRoomValue";

    String ANSWER_CODE = "answerCode";

    String CHAT_ROOM_ID_PREFIX = "RC_CRI_";

    String EXTRA = "extra";

    String KEY_SESSION_ID = "RC_RTC_SESSIONID";

    String KEY_ANCHOR_LIST = "RC_ANCHOR_LIST";

    String KEY_ANCHOR_RES = "RC_RES_";
}
