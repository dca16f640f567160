package cn.rongcloud.rtc.api;

import cn.rongcloud.rtc.api.callback.IRCRTCOtherRoomEventsListener;

/**
 * Another room joined from the main room (cross-room connection): the shared room contract (its
 * remote users and room attributes) and the listener of its events.
 */
public interface RCRTCOtherRoom extends RCRTCBaseRoom {

    /**
     * Receives the events of this other room.
     */
    void registerOtherRoomEventsListener(IRCRTCOtherRoomEventsListener roomListener);

    /**
     * Takes no argument, so it drops whatever listener is registered.
     */
    void unregisterOtherRoomEventsListener();
}
