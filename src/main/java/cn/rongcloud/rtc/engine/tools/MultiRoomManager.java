/*
 * Groups the helper elements of one multi-room RTC room under a single owner. The base element is
 * built at construction from the room and its room-id listener. The others are created on the
 * first call to their getter and then reused, and only the attributes element is handed the base
 * element. release releases just the elements created so far.
 */
package cn.rongcloud.rtc.engine.tools;

import cn.rongcloud.rtc.api.RCRTCBaseRoom;
import cn.rongcloud.rtc.engine.tools.multiroom.BaseRoomElemet;
import cn.rongcloud.rtc.engine.tools.multiroom.InviteMessageElement;
import cn.rongcloud.rtc.engine.tools.multiroom.InviteNotifyMessageElement;
import cn.rongcloud.rtc.engine.tools.multiroom.InviteTimerElement;
import cn.rongcloud.rtc.engine.tools.multiroom.RoomAttributesElement;

public class MultiRoomManager {
    private BaseRoomElemet baseRoomElemet;
    private InviteTimerElement inviteTimerElement;
    private InviteNotifyMessageElement inviteNotifyMessageElement;
    private RoomAttributesElement roomAttributesElement;
    private InviteMessageElement inviteMessageElement;

    /**
     * The base element is created here, so getBaseRoomElemet never returns null.
     */
    public MultiRoomManager(RCRTCBaseRoom room, IRoomIdChangeListener roomIdChangeListener) {
        baseRoomElemet = new BaseRoomElemet(room, roomIdChangeListener);
    }


    public BaseRoomElemet getBaseRoomElemet() {
        return baseRoomElemet;
    }

    public InviteTimerElement getInviteTimerElement() {
        if (inviteTimerElement == null) {
            inviteTimerElement = new InviteTimerElement();
        }
        return inviteTimerElement;
    }


    public InviteNotifyMessageElement getInviteNotifyMessageElement() {
        if (inviteNotifyMessageElement == null) {
            inviteNotifyMessageElement = new InviteNotifyMessageElement();
        }
        return inviteNotifyMessageElement;
    }

    public RoomAttributesElement getRoomAttributesElement() {
        if (roomAttributesElement == null) {
            // This is the only lazily built element that receives the base element.
            roomAttributesElement = new RoomAttributesElement(baseRoomElemet);
        }
        return roomAttributesElement;
    }

    public InviteMessageElement getInviteMessageElement() {
        if (inviteMessageElement == null) {
            inviteMessageElement = new InviteMessageElement();
        }
        return inviteMessageElement;
    }

    /**
     * The fields are not cleared, so a getter called after release returns the released instance
     * rather than a new one.
     */
    public void release() {
        if (baseRoomElemet != null) {
            baseRoomElemet.release();
        }
        if (inviteTimerElement != null) {
            inviteTimerElement.release();
        }
        if (inviteNotifyMessageElement != null) {
            inviteNotifyMessageElement.release();
        }
        if (roomAttributesElement != null) {
            roomAttributesElement.release();
        }
        if (inviteMessageElement != null) {
            inviteMessageElement.release();
        }
    }
}
