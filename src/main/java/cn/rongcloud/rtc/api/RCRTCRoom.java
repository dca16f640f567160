package cn.rongcloud.rtc.api;

import cn.rongcloud.rtc.api.callback.IRCRTCAudioDataListener;
import cn.rongcloud.rtc.api.callback.IRCRTCRoomEventsListener;
import cn.rongcloud.rtc.api.stream.RCRTCInputStream;

import io.rong.imlib.IRongCoreCallback;
import io.rong.imlib.model.MessageContent;

import java.util.List;

/**
 * The room the local user joined with joinRoom. Besides the shared room contract it gives the
 * local user, the room events, the mixed live streams and the other rooms joined from it.
 */
public interface RCRTCRoom extends RCRTCBaseRoom {

    /**
     * Receives the remote (playback) PCM of the room. Null removes the listener.
     */
    void setRemoteAudioDataListener(IRCRTCAudioDataListener listener);

    /**
     * Ids of the other rooms joined from this room.
     */
    List<String> getOtherRoomIds();

    /**
     * The local user publishes and subscribes streams in this room, as publishDefaultStreams and
     * subscribeStreams do.
     */
    RCRTCLocalUser getLocalUser();

    /**
     * Mute or unmute the playback of every remote audio stream.
     */
    void muteAllRemoteAudio(boolean mute);

    /**
     * Receives this room's user and stream events.
     */
    void registerRoomListener(IRCRTCRoomEventsListener listener);

    /**
     * Takes no argument, so it removes the listener registered above.
     */
    void unregisterRoomListener();

    /**
     * Send an IM message to the room.
     */
    void sendMessage(MessageContent content, IRongCoreCallback.ISendMessageCallback callback);

    /**
     * The mixed live streams of a live room; empty when there are none.
     */
    List<RCRTCInputStream> getLiveStreams();
}
