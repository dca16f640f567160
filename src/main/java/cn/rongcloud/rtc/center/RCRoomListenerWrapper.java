/*
 * Relays other-room events to one app listener on the thread of a given Handler. Each event method
 * wraps the forwarded call in a Runnable and posts it only when both the handler and the listener
 * are set, so events that arrive while no listener is registered are dropped, not queued. Each
 * Runnable checks the listener again when it runs, because setEventsListener(null) or release may
 * clear it between posting and running. onVideoTrackAdd, onFirstRemoteVideoFrame, onReceiveMessage
 * and onKickedByServer also call the superclass method first, on the caller's thread.
 */
package cn.rongcloud.rtc.center;

import android.os.Handler;

import cn.rongcloud.rtc.api.RCRTCOtherRoom;
import cn.rongcloud.rtc.api.RCRTCRemoteUser;
import cn.rongcloud.rtc.api.callback.IRCRTCOtherRoomEventsListener;
import cn.rongcloud.rtc.api.stream.RCRTCInputStream;

import io.rong.imlib.model.Message;

import java.util.List;

public class RCRoomListenerWrapper extends IRCRTCOtherRoomEventsListener {
    private Handler mCallBackHandler;
    private IRCRTCOtherRoomEventsListener mEventsListener;

    public RCRoomListenerWrapper(Handler looper) {
        this.mCallBackHandler = looper;
    }

    /**
     * Replaces the target at once; runnables already posted but not yet run deliver to the new
     * listener, since they read the field when they run.
     */
    public void setEventsListener(IRCRTCOtherRoomEventsListener listener) {
        mEventsListener = listener;
    }

    /**
     * After this postCallback posts nothing, and runnables already queued find a null listener and
     * do nothing.
     */
    public void release() {
        mCallBackHandler = null;
        mEventsListener = null;
    }

    private void postCallback(Runnable runnable) {
        // Both checks are needed: without a handler there is nowhere to post, and without a
        // listener the runnable would do nothing.
        if (mCallBackHandler != null && mEventsListener != null) {
            mCallBackHandler.post(runnable);
        }
    }

    @Override
    public void onRemoteUserPublishResource(final RCRTCOtherRoom room,
                                            final RCRTCRemoteUser remoteUser, final List<RCRTCInputStream> streams) {
        postCallback(new Runnable() {

            @Override
            public void run() {
                // Checked again here because the listener may have been cleared after this
                // runnable was posted.
                if(mEventsListener != null) {
                    mEventsListener.onRemoteUserPublishResource(room, remoteUser, streams);
                }
            }
        });
    }

    @Override
    public void onRemoteUserMuteAudio(final RCRTCOtherRoom room, final RCRTCRemoteUser remoteUser,
                                      final RCRTCInputStream stream, final boolean mute) {
        postCallback(new Runnable() {
            @Override
            public void run() {
                if(mEventsListener != null) {
                    mEventsListener.onRemoteUserMuteAudio(room, remoteUser, stream, mute);
                }
            }
        });
    }


    @Override
    public void onRemoteUserMuteVideo(final RCRTCOtherRoom room, final RCRTCRemoteUser remoteUser,
                                      final RCRTCInputStream stream, final boolean mute) {
        postCallback(new Runnable() {
            @Override
            public void run() {
                if(mEventsListener != null) {
                    mEventsListener.onRemoteUserMuteVideo(room, remoteUser, stream, mute);
                }
            }
        });
    }

    @Override
    public void onRemoteUserUnpublishResource(final RCRTCOtherRoom room,
                                              final RCRTCRemoteUser remoteUser, final List<RCRTCInputStream> streams) {
        postCallback(new Runnable() {
            @Override
            public void run() {
                if(mEventsListener != null) {
                    mEventsListener.onRemoteUserUnpublishResource(room, remoteUser, streams);
                }
            }
        });
    }

    @Override
    public void onUserJoined(final RCRTCOtherRoom room, final RCRTCRemoteUser remoteUser) {
        postCallback(new Runnable() {
            @Override
            public void run() {
                if(mEventsListener != null) {
                    mEventsListener.onUserJoined(room, remoteUser);
                }
            }
        });
    }

    @Override
    public void onUserLeft(final RCRTCOtherRoom room, final RCRTCRemoteUser remoteUser) {
        postCallback(new Runnable() {
            @Override
            public void run() {
                if(mEventsListener != null) {
                    mEventsListener.onUserLeft(room, remoteUser);
                }
            }
        });
    }

    @Override
    public void onUserOffline(final RCRTCOtherRoom room, final RCRTCRemoteUser remoteUser) {
        postCallback(new Runnable() {
            @Override
            public void run() {
                if(mEventsListener != null) {
                    mEventsListener.onUserOffline(room, remoteUser);
                }
            }
        });
    }

    @Override
    public void onLeaveRoom(final RCRTCOtherRoom room, final int reasonCode) {
        postCallback(new Runnable() {
            @Override
            public void run() {
                if(mEventsListener != null) {
                    mEventsListener.onLeaveRoom(room, reasonCode);
                }
            }
        });
    }

    @Override
    public void onVideoTrackAdd(final RCRTCOtherRoom room, final String userId, final String tag) {
        // The superclass method runs at once on the caller's thread, before the listener call is
        // posted.
        super.onVideoTrackAdd(room, userId, tag);
        postCallback(new Runnable() {
            @Override
            public void run() {
                if(mEventsListener != null) {
                    mEventsListener.onVideoTrackAdd(room, userId, tag);
                }
            }
        });
    }

    @Override
    public void onFirstRemoteVideoFrame(final RCRTCOtherRoom room, final String userId, final String tag) {
        super.onFirstRemoteVideoFrame(room, userId, tag);
        postCallback(new Runnable() {
            @Override
            public void run() {
                if(mEventsListener != null) {
                    mEventsListener.onFirstRemoteVideoFrame(room, userId, tag);
                }
            }
        });
    }

    @Override
    public void onReceiveMessage(final RCRTCOtherRoom room, final Message message) {
        super.onReceiveMessage(room, message);
        postCallback(new Runnable() {
            @Override
            public void run() {
                if(mEventsListener != null) {
                    mEventsListener.onReceiveMessage(room, message);
                }
            }
        });
    }

    @Override
    public void onKickedByServer(final RCRTCOtherRoom room) {
        super.onKickedByServer(room);
        postCallback(new Runnable() {
            @Override
            public void run() {
                if(mEventsListener != null) {
                    mEventsListener.onKickedByServer(room);
                }
            }
        });
    }
}
