/*
 * Tracks the media tracks a room publishes and receives and reports them in two ways.
 * Tab-separated R1 and R2 lines go to the IM client as the user's RTC state, and stat forms are
 * queued as messages to a StatHandler on its own HandlerThread. start must run first, because
 * without a room id the R2 lines and queued messages are dropped with a log. Each report method
 * sends its R2 line before queuing the matching add or remove message, and release stops the
 * handler thread so that the next message starts a new one.
 */
package cn.rongcloud.rtc.stat;

import android.os.Build;
import android.os.HandlerThread;
import android.text.TextUtils;

import cn.rongcloud.rtc.base.RCRTCLiveRole;
import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.core.MediaStream;
import cn.rongcloud.rtc.core.MediaStreamTrack;
import cn.rongcloud.rtc.engine.RTCEngineImpl;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.webrtc.IStreamResource;
import cn.rongcloud.rtc.webrtc.RTCConnectionHolder;

import io.rong.imlib.IMLibRTCClient;
import io.rong.imlib.IRongCoreCallback;
import io.rong.imlib.IRongCoreEnum;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public enum RongRtcStatMagr {
    /**
     * The single enum constant acts as the shared instance.
     */
    @Deprecated
    instance;

    private static final String TAG = "RongRtcStatMagr";
    /**
     * Message codes for the handler; the methods below pass the same numbers as literals.
     */
    public static final int WHAT_ADD_PUBLISH = 1;
    public static final int WHAT_REMOVE_PUBLISH = 2;
    public static final int WHAT_ADD_RECEIVE = 3;
    public static final int WHAT_REMOVE_RECEIVE = 4;
    public static final int WHAT_RELEASE = 5;

    private StatHandler mHandler;
    private String mRoomId;
    private RTCConnectionHolder mConnectionHolder;
    private RCRTCLiveRole mRole;

    public void addPublish(List<RongRtcStatForm> formList) {
        sendMsg(1, formList);
    }

    public void addReceive(List<RongRtcStatForm> formList) {
        sendMsg(3, formList);
    }

    public void removePublish(List<String> trackId) {
        sendMsg(2, trackId);
    }

    public void removeReceive(List<String> trackId) {
        sendMsg(4, trackId);
    }

    public String getRoomId() {
        return this.mRoomId;
    }

    /**
     * role must be non-null before reportR1 or any R2 line runs, since both read its type; R1 is
     * sent only when roomId is non-empty.
     */
    public void start(String roomId, RCRTCLiveRole role) {
        this.mRoomId = roomId;
        this.mRole = role;
        if (!TextUtils.isEmpty(this.mRoomId)) {
            this.reportR1();
        }

    }

    /**
     * Kept for handlers created later, and passed on to the current handler if one exists.
     */
    public void setRTCConnectionHolder(RTCConnectionHolder holder) {
        this.mConnectionHolder = holder;
        if (this.mHandler != null) {
            this.mHandler.setRTCConnectionHolder(holder);
        }

    }

    public void release() {
        if (this.mHandler != null) {
            // quitSafely lets messages already queued, including this release message, be handled
            // before the loop ends.
            this.mHandler.sendEmptyMessage(5);
            this.mHandler.getLooper().quitSafely();
        }

        // Clearing the handler makes the next sendMsg create a fresh thread; mRole is left as it
        // is.
        this.mHandler = null;
        this.mRoomId = null;
        this.mConnectionHolder = null;
    }

    private void sendMsg(int what, Object objs) {
        if (TextUtils.isEmpty(this.mRoomId)) {
            FinLog.e("RongRtcStatMagr", "sendMsg RoomId is Null, what=" + what);
        } else {
            // The handler is created lazily on the first message, with the room id and role
            // current at that moment; a later start does not pass new values to an existing
            // handler.
            if (this.mHandler == null) {
                HandlerThread thread = new HandlerThread("RongRtcStatMagr");
                thread.start();
                this.mHandler = new StatHandler(thread.getLooper(), this.mRoomId, this.mRole);
                if (this.mConnectionHolder != null) {
                    this.mHandler.setRTCConnectionHolder(this.mConnectionHolder);
                }
            }

            this.mHandler.obtainMessage(what, objs).sendToTarget();
        }
    }

    public void reportR1() {
        // Tab-separated fields: R1, two literal strings, "Android", brand and model joined with no
        // separator, the OS release, two literal -1 values, the client id and the role type.
        String r1 = "R1\t5.1.1\t5.1.1\tAndroid\t" + Build.BRAND + Build.MODEL + "\t" + Build.VERSION.RELEASE + "\t" + "-1" + "\t" + "-1" + "\t" + RTCEngineImpl.getInstance().getClientId() + "\t" + this.mRole.getType();
        this.setRTCUserState(r1);
    }

    public void reportSubscribe(Map<MediaStream, MediaStreamTrack> tracks) {
        if (tracks != null && !tracks.isEmpty()) {
            ArrayList<String> removeId = new ArrayList<>(tracks.size());
            Set<MediaStream> streams = tracks.keySet();
            ArrayList<RongRtcStatForm> formList = new ArrayList<>();

            for (MediaStream stream : streams) {
                // A track whose kind equals VIDEO's description, ignoring case, is treated as
                // video; any other kind counts as audio.
                RongRtcStatForm form = new RongRtcStatForm(tracks.get(stream).id(), stream.getId(), RCRTCMediaType.VIDEO.getDescription().equalsIgnoreCase(tracks.get(stream).kind()) ? RCRTCMediaType.VIDEO : RCRTCMediaType.AUDIO);
                formList.add(form);
                removeId.add(form.trackId);
            }

            // The derived track ids go out as subscribe begin before the forms are queued.
            this.onReportR2(true, true, removeId);
            this.addReceive(formList);
        }
    }

    public void reportSubStream(String realStreamId, String origStreamId, RCRTCMediaType mediaType) {
        RongRtcStatForm form = new RongRtcStatForm(realStreamId, origStreamId, mediaType);
        List<RongRtcStatForm> formList = new ArrayList<>();
        formList.add(form);
        List<String> listId = new ArrayList<>();
        // The R2 line lists realStreamId itself, while the form's trackId is built from
        // origStreamId.
        listId.add(realStreamId);
        this.onReportR2(true, true, listId);
        this.addReceive(formList);
    }

    /**
     * formList must not be null; its trackIds go out as subscribe begin before the forms are
     * queued.
     */
    public void reportSubscribe(List<RongRtcStatForm> formList) {
        List<String> removeId = new ArrayList<>();

        for (RongRtcStatForm form : formList) {
            removeId.add(form.trackId);
        }

        this.onReportR2(true, true, removeId);
        this.addReceive(formList);
    }

    public void reportUnSubscribe(List<? extends IStreamResource> resources) {
        // Reported as subscribe end; null or empty resources send nothing at all.
        List<String> trackIdList = this.parseRongRTCStream(true, false, resources);
        if (trackIdList != null) {
            this.removeReceive(trackIdList);
        }

    }

    /**
     * The R2 line is sent first, inside parseRongRTCStream; begin then queues new forms whose
     * trackIds match those ids, and end queues the ids for removal.
     */
    public void reportPublish(boolean isBegin, List<? extends IStreamResource> resources) {
        List<String> trackIdList = this.parseRongRTCStream(false, isBegin, resources);
        if (trackIdList != null) {
            if (isBegin) {
                List<RongRtcStatForm> formList = new ArrayList<>();

                for (IStreamResource stream : resources) {
                    RongRtcStatForm form = new RongRtcStatForm(stream.getStreamId(), stream.getMediaType());
                    formList.add(form);
                }

                this.addPublish(formList);
            } else {
                this.removePublish(trackIdList);
            }
        }

    }

    private List<String> parseRongRTCStream(boolean isSubscribe, boolean isBegin, List<? extends IStreamResource> resources) {
        if (resources != null && !resources.isEmpty()) {
            List<String> trackIdList = new ArrayList<>(resources.size());

            for (IStreamResource stream : resources) {
                // This is the same text RongRtcStatForm builds for trackId, so removals match
                // earlier additions.
                String trackId = stream.getStreamId() + "_" + stream.getMediaType().getDescription();
                trackIdList.add(trackId);
            }

            this.onReportR2(isSubscribe, isBegin, trackIdList);
            return trackIdList;
        } else {
            // null tells callers there is nothing to queue.
            return null;
        }
    }

    private void onReportR2(boolean isSubscribe, boolean isBegin, List<String> trackIds) {
        if (trackIds != null && !trackIds.isEmpty()) {
            if (TextUtils.isEmpty(this.mRoomId)) {
                FinLog.e("RongRtcStatMagr", "reportR2 RoomId is Null");
            } else {
                StringBuilder builder = new StringBuilder();
                builder.append("R2");
                builder.append("\t");
                builder.append(isSubscribe ? "subscribe" : "publish");
                builder.append("\t");
                builder.append(isBegin ? "begin" : "end");
                // The header, the ids and the role are separated by \r, and the ids by tabs; for
                // example, publish begin for ids a and b gives "R2\tpublish\tbegin\ra\tb\r"
                // followed by the role type.
                builder.append("\r");

                for (String trackId : trackIds) {
                    builder.append(trackId);
                    builder.append("\t");
                }

                // Removes the tab after the last id; the non-empty check above guarantees one
                // exists.
                builder.deleteCharAt(builder.length() - 1);
                builder.append("\r");
                builder.append(this.mRole.getType());
                String r2 = builder.toString();
                this.setRTCUserState(r2);
            }
        }
    }

    private void setRTCUserState(String info) {
        // Success is ignored, and a failure is only logged with its error code value.
        IMLibRTCClient.getInstance().setRTCUserState(this.mRoomId, info, new IRongCoreCallback.OperationCallback() {
            public void onSuccess() {
            }

            public void onError(IRongCoreEnum.CoreErrorCode errorCode) {
                FinLog.e("RongRtcStatMagr", "setRTCUserState Failed: " + errorCode.getValue());
            }
        });
    }
}
