/*
 * Relays room events from the engine to an application listener by posting each one as a Runnable
 * on the handler given at construction, so listener code runs on that handler's thread in posting
 * order. postCallback drops an event when either the handler or the listener is null, and
 * release() clears both. Most runnables read the listener field when they run, so the listener
 * current at that moment gets the event. Leave, kick and live-stream events capture the listener
 * when they are posted. The five other-room methods first call the superclass on the caller's
 * thread, then post.
 */
package cn.rongcloud.rtc.center;

import android.os.Handler;

import cn.rongcloud.rtc.api.RCRTCRemoteUser;
import cn.rongcloud.rtc.api.callback.IRCRTCRoomEventsListener;
import cn.rongcloud.rtc.api.stream.RCRTCInputStream;

import io.rong.imlib.model.Message;

import java.util.List;

public class RCRoomEventListenerWrapper extends IRCRTCRoomEventsListener {

    /**
     * Becomes null after release(), after which postCallback drops every event.
     */
    private Handler mCallBackHandler;
    /**
     * Set by setEventsListener; while it is null, postCallback drops events.
     */
    private IRCRTCRoomEventsListener mEventsListener;


    public RCRoomEventListenerWrapper(Handler handler) {
        mCallBackHandler = handler;
    }

    public void setEventsListener(IRCRTCRoomEventsListener eventsListener) {
        mEventsListener = eventsListener;
    }

    public void release() {
        mCallBackHandler = null;
        mEventsListener = null;
    }

    private void postCallback(Runnable runnable) {
        // Both checks happen at post time. A listener cleared after this point is handled inside
        // each runnable.
        if (mCallBackHandler == null || mEventsListener == null) {
            return;
        }
        mCallBackHandler.post(runnable);
    }

    @Override
    public void onRemoteUserPublishResource(final RCRTCRemoteUser remoteUser, final List<RCRTCInputStream> streams) {
        postCallback(new Runnable() {
            @Override
            public void run() {
                // Reads the field when the runnable runs. If the listener was replaced after
                // posting, the new one receives the event; if it was cleared, the event is
                // skipped.
                if (mEventsListener != null) {
                    mEventsListener.onRemoteUserPublishResource(remoteUser, streams);
                }
            }
        });
    }

    @Override
    public void onRemoteUserMuteAudio(final RCRTCRemoteUser remoteUser, final RCRTCInputStream stream, final boolean mute) {
        postCallback(new Runnable() {
            @Override
            public void run() {
                if (mEventsListener != null) {
                    mEventsListener.onRemoteUserMuteAudio(remoteUser, stream, mute);
                }
            }
        });
    }

    @Override
    public void onRemoteUserMuteVideo(final RCRTCRemoteUser remoteUser, final RCRTCInputStream stream, final boolean mute) {
        postCallback(new Runnable() {
            @Override
            public void run() {
                if (mEventsListener != null) {
                    mEventsListener.onRemoteUserMuteVideo(remoteUser, stream, mute);
                }
            }
        });
    }

    @Override
    public void onRemoteUserUnpublishResource(final RCRTCRemoteUser remoteUser, final List<RCRTCInputStream> streams) {
        postCallback(new Runnable() {
            @Override
            public void run() {
                if (mEventsListener != null) {
                    mEventsListener.onRemoteUserUnpublishResource(remoteUser, streams);
                }
            }
        });
    }

    @Override
    public void onUserJoined(final RCRTCRemoteUser remoteUser) {
        postCallback(new Runnable() {
            @Override
            public void run() {
                if (mEventsListener != null) {
                    mEventsListener.onUserJoined(remoteUser);
                }
            }
        });
    }

    @Override
    public void onUserLeft(final RCRTCRemoteUser remoteUser) {
        postCallback(new Runnable() {
            @Override
            public void run() {
                if (mEventsListener != null) {
                    mEventsListener.onUserLeft(remoteUser);
                }
            }
        });
    }

    @Override
    public void onUserOffline(final RCRTCRemoteUser kickedUser) {
        postCallback(new Runnable() {
            @Override
            public void run() {
                if (mEventsListener != null) {
                    mEventsListener.onUserOffline(kickedUser);
                }
            }
        });
    }

    @Override
    public void onLeaveRoom(final int code) {
        // Captured when the event arrives, not when it runs. A leave notice that was already
        // posted still reaches this listener even if release() or setEventsListener(null) runs
        // first.
        final IRCRTCRoomEventsListener roomEventsListener = mEventsListener;
        postCallback(new Runnable() {
            @Override
            public void run() {
                if (roomEventsListener != null) {
                    roomEventsListener.onLeaveRoom(code);
                }
            }
        });
    }

    @Override
    public void onVideoTrackAdd(final String userId, final String tag) {
        postCallback(new Runnable() {
            @Override
            public void run() {
                if (mEventsListener != null) {
                    mEventsListener.onVideoTrackAdd(userId, tag);
                }
            }
        });
    }

    @Override
    public void onFirstRemoteVideoFrame(final String userId, final String tag) {
        postCallback(new Runnable() {
            @Override
            public void run() {
                if (mEventsListener != null) {
                    mEventsListener.onFirstRemoteVideoFrame(userId, tag);
                }
            }
        });
    }

    @Override
    public void onReceiveMessage(final Message message) {
        postCallback(new Runnable() {
            @Override
            public void run() {
                if (mEventsListener != null) {
                    mEventsListener.onReceiveMessage(message);
                }
            }
        });
    }

    @Override
    public void onKickedByServer() {
        // Captured as in onLeaveRoom, so a kick notice that was already posted survives a later
        // release().
        final IRCRTCRoomEventsListener roomEventsListener = mEventsListener;
        postCallback(new Runnable() {
            @Override
            public void run() {
                if (roomEventsListener != null) {
                    roomEventsListener.onKickedByServer();
                }
            }
        });
    }

    @Override
    public void onRequestJoinOtherRoom(String inviterRoomId, String inviterUserId, String content) {
        // The superclass call runs on the caller's thread before the post, even when postCallback
        // drops the event.
        super.onRequestJoinOtherRoom(inviterRoomId, inviterUserId, content);
        postCallback(new Runnable() {
            @Override
            public void run() {
                if (mEventsListener != null) {
                    mEventsListener.onRequestJoinOtherRoom(inviterRoomId, inviterUserId, content);
                }
            }
        });
    }

    @Override
    public void onResponseJoinOtherRoom(String inviterRoomId, String inviterUserId, String inviteeRoomId, String inviteeUserId, boolean accept, String content) {
        // The superclass call runs on the caller's thread first; the listener gets the same six
        // values later on the handler thread.
        super.onResponseJoinOtherRoom(inviterRoomId, inviterUserId, inviteeRoomId, inviteeUserId, accept, content);
        postCallback(new Runnable() {
            @Override
            public void run() {
                if (mEventsListener != null) {
                    mEventsListener.onResponseJoinOtherRoom(inviterRoomId, inviterUserId, inviteeRoomId, inviteeUserId, accept, content);
                }
            }
        });

    }

    @Override
    public void onCancelRequestOtherRoom(String inviterRoomId, String inviterUserId, String content) {
        // The superclass call runs first, on the caller's thread; delivery to the listener follows
        // the usual post-time checks.
        super.onCancelRequestOtherRoom(inviterRoomId, inviterUserId, content);
        postCallback(new Runnable() {
            @Override
            public void run() {
                if (mEventsListener != null) {
                    mEventsListener.onCancelRequestOtherRoom(inviterRoomId, inviterUserId, content);
                }
            }
        });
    }

    @Override
    public void onFinishOtherRoom(String inviterRoomId, String inviterUserId) {
        // The superclass call runs on the caller's thread before the post.
        super.onFinishOtherRoom(inviterRoomId, inviterUserId);
        postCallback(new Runnable() {
            @Override
            public void run() {
                if (mEventsListener != null) {
                    mEventsListener.onFinishOtherRoom(inviterRoomId, inviterUserId);
                }
            }
        });
    }

    @Override
    public void onOtherRoomConnectionError(String roomId) {
        // The superclass call runs on the caller's thread first, and the error is then posted to
        // the listener.
        super.onOtherRoomConnectionError(roomId);
        postCallback(new Runnable() {
            @Override
            public void run() {
                if (mEventsListener != null) {
                    mEventsListener.onOtherRoomConnectionError(roomId);
                }
            }
        });
    }

    @Override
    public void onPublishLiveStreams(List<RCRTCInputStream> streams) {
        // The listener is captured at call time. streams1 refers to the same list object, not a
        // copy, so the listener sees any changes made to that list before the runnable runs.
        final IRCRTCRoomEventsListener eventsListener = mEventsListener;
        final List<RCRTCInputStream> streams1 = streams;
        postCallback(new Runnable() {
            @Override
            public void run() {
                if (eventsListener != null) {
                    eventsListener.onPublishLiveStreams(streams1);
                }
            }
        });
    }

    @Override
    public void onUnpublishLiveStreams(List<RCRTCInputStream> streams) {
        // The listener is captured and the list is shared, as in onPublishLiveStreams.
        final IRCRTCRoomEventsListener eventsListener = mEventsListener;
        final List<RCRTCInputStream> streams1 = streams;
        postCallback(new Runnable() {
            @Override
            public void run() {
                if (eventsListener != null) {
                    eventsListener.onUnpublishLiveStreams(streams1);
                }
            }
        });
    }
}
