package cn.rongcloud.rtc.signal;

import android.text.TextUtils;

import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.base.AsyncResult;
import cn.rongcloud.rtc.base.RCAttributeType;
import cn.rongcloud.rtc.base.RCRTCAVStreamType;
import cn.rongcloud.rtc.base.RCRTCRoomType;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.core.SessionDescription;
import cn.rongcloud.rtc.proxy.message.messagebeans.ExchangeSDPDataResult;
import cn.rongcloud.rtc.proxy.message.messagebeans.InviteInfo;
import cn.rongcloud.rtc.webrtc.IStreamResource;

import io.rong.imlib.IRongCoreCallback;
import io.rong.imlib.IRongCoreListener;
import io.rong.imlib.IRongCoreRTCCallback;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.RTCStatusDate;

import java.util.List;
import java.util.Map;

public class SignalManager implements IUpdateUdpObfuscationKeyListener {
    /**
     * Holder class idiom: the JVM initializes SignalManagerHolder, and so builds the one
     * SignalManager, only when getInstance first reads instance. Class initialization runs once
     * even when several threads call getInstance at the same time.
     */
    private static class SignalManagerHolder {
        private static SignalManager instance = new SignalManager();
    }
    public static SignalManager getInstance() {
        return SignalManagerHolder.instance;
    }

    /**
     * Last IM connection state reported through onIMConnectChanged; it stays UNCONNECTED until the
     * first report arrives.
     */
    private IRongCoreListener.ConnectionStatusListener.ConnectionStatus mConnectionStatus = IRongCoreListener.ConnectionStatusListener.ConnectionStatus.UNCONNECTED;

    private MediaSignalWrapper mMediaSignal;
    private IMSignalWrapper mIMSignal;
    private IUpdateUdpObfuscationKeyListener mObfuscationKeyListener;

    private SignalManager() {
        init();
    }

    public IUpdateUdpObfuscationKeyListener getObfuscationKeyListener() {
        return mObfuscationKeyListener;
    }

    public void setObfuscationKeyListener(IUpdateUdpObfuscationKeyListener obfuscationKeyListener) {
        // Replaces any earlier listener; passing null stops forwarding.
        mObfuscationKeyListener = obfuscationKeyListener;
    }

    public int getMaxStreamCount() {
        return mMediaSignal.getMaxStreamCount();
    }

    public boolean imSignalIsConnected() {
        // Only CONNECTED counts as connected; every other status, including UNCONNECTED before the
        // first report, gives false.
        return mConnectionStatus == IRongCoreListener.ConnectionStatusListener.ConnectionStatus.CONNECTED;
    }

    public void quitLive(String roomId, int streamType, String tinyStreamId, IRCRTCResultCallback callback) {
        mMediaSignal.quitLive(roomId, streamType, tinyStreamId, callback);
    }

    private void init() {
        mIMSignal = new IMSignalWrapper();
        mMediaSignal = new MediaSignalWrapper(mIMSignal,this);
    }

    public void onIMConnectChanged(IRongCoreListener.ConnectionStatusListener.ConnectionStatus connectionStatus) {
        // The status is stored before the media wrapper is told, so imSignalIsConnected already
        // returns the new state while the media wrapper handles the change.
        mConnectionStatus = connectionStatus;
        mMediaSignal.onIMConnectChanged(connectionStatus);
    }

    public void setMediaServerUrl(String url) {
        mMediaSignal.setMediaServerUrl(url);
    }


    public AsyncResult<ExchangeSDPDataResult> syncSendSDPOffer(String roomId,
                                                               SessionDescription offer,
                                                               String preTinyStreamId,
                                                               List<? extends IStreamResource> publishStreams,
                                                               List<? extends IStreamResource> subscribeStreams,
                                                               RCRTCRoomType roomType,
                                                               String roomSessionId,
                                                               String clientSessionId

                                                               ) {
        // The result holder is created with the calling thread and CANCEL_OPERATOR before the
        // request is sent, so it already exists if a callback fires before sendSDPOffer returns.
        final AsyncResult.TemporaryResult<ExchangeSDPDataResult> res = AsyncResult.create(Thread.currentThread(), RTCErrorCode.CANCEL_OPERATOR);
        mMediaSignal.sendSDPOffer(roomId,
                offer,
                preTinyStreamId,
                publishStreams,
                subscribeStreams,roomType,roomSessionId,clientSessionId, new IRCRTCResultDataCallback<ExchangeSDPDataResult>() {
                    // Success stores the exchanged data and failure stores the error code on the
                    // same holder; whichever is set is what waitForGetResult hands back.
                    @Override
                    public void onSuccess(ExchangeSDPDataResult data) {
                        res.setAndNotify(data);
                    }

                    @Override
                    public void onFailed(RTCErrorCode errorCode) {
                        res.setAndNotify(errorCode);
                    }
                });
        // Returns the holder's outcome from waitForGetResult. Since the value comes from a
        // callback, running this on a thread that the callback itself needs would keep the holder
        // from ever being filled.
        return res.waitForGetResult();
    }

    public void rtcPutInnerData(
                                String roomId,
                                RCAttributeType attrType,
                                String key, String value,
                                MessageContent content,
                                IRCRTCResultCallback callback) {
        // attrType is reduced to its getValue() form before it reaches the IM wrapper, so a null
        // attrType fails here with a NullPointerException.
        mIMSignal.rtcPutInnerData(roomId, attrType.getValue(), key, value, content, callback);

    }

    /**
     * Waiting form of rtcPutInnerData: the same IM call, but with a callback that fills a holder
     * whose outcome is returned.
     */
    public AsyncResult syncRtcPutInnerData( String roomId,
                                      RCAttributeType attrType,
                                      String key, String value,
                                      MessageContent content) {
        final AsyncResult.TemporaryResult res = AsyncResult.create(Thread.currentThread(), RTCErrorCode.CANCEL_OPERATOR);
        mIMSignal.rtcPutInnerData(roomId, attrType.getValue(), key, value, content, new IRCRTCResultCallback() {
            @Override
            public void onSuccess() {
                res.setAndNotify(null);
            }

            @Override
            public void onFailed(RTCErrorCode errorCode) {
                // The specific errorCode is not passed on: every failure is reported as
                // RongRTCCodeIMError, while success stores null.
                res.setAndNotify(RTCErrorCode.RongRTCCodeIMError);
            }
        });

        return res.waitForGetResult();
    }

    public boolean voipIsEnable() {
        // TextUtils.isEmpty treats null and "" alike, so VoIP counts as enabled only when the IM
        // wrapper returns a non-empty info string.
        return !TextUtils.isEmpty(mIMSignal.getVoIPInfo());
    }


    public void joinRoom(String roomId, RCRTCRoomType roomType, boolean isOpenMic, IRongCoreRTCCallback.IRTCJoinRoomCallbackEx<Object[]> callback) {
        mIMSignal.joinRoom(roomId, roomType, isOpenMic, callback);
    }

    public void joinChatRoom(String roomId, final IRCRTCResultCallback callback) {
        mIMSignal.joinChatRoom(roomId,callback );
    }

    public void getAllChatRoomEntries(String roomId, IRCRTCResultDataCallback<Map<String, String>> callback) {
        mIMSignal.getAllChatRoomEntries(roomId,callback );
    }

    public void joinOtherRoom(String roomId, RCRTCRoomType roomType, String userId, String clientSessionId, IRongCoreRTCCallback.IRTCJoinRoomCallbackEx<Object[]> callback) {
        mIMSignal.joinOtherRoom(roomId,  roomType, userId, clientSessionId, callback);

    }

    public AsyncResult<SessionDescription> syncSubscribeSDP(String roomId,
                                                            RCRTCRoomType roomType,
                                                            String sessionId,
                                                            List<? extends IStreamResource> streams,
                                                            List<? extends IStreamResource> tinyStreams
    ) {
        // Same pattern as syncSendSDPOffer: the holder is created before subscribeSDP is called
        // and receives either the answer SessionDescription or the error code.
        final AsyncResult.TemporaryResult<SessionDescription> tmp = AsyncResult.create(Thread.currentThread(), RTCErrorCode.CANCEL_OPERATOR);
        mMediaSignal.subscribeSDP(roomId, roomType, sessionId, streams, tinyStreams, new IRCRTCResultDataCallback<SessionDescription>() {
            @Override
            public void onSuccess(SessionDescription data) {
                tmp.setAndNotify(data);
            }

            @Override
            public void onFailed(RTCErrorCode errorCode) {
                tmp.setAndNotify(errorCode);
            }
        });

        return tmp.waitForGetResult();
    }

    public AsyncResult syncRTCSetUserResource(
            String roomId,
            RTCStatusDate[] pulicAttrs,
            String userId,
            RTCStatusDate[] privateAttrs) {

        // No holder is built here, unlike the other sync methods: the IM wrapper's AsyncResult is
        // returned as is. This call passes true and no callback, whereas rtcSetUserResource passes
        // false and the caller's callback.
        return mIMSignal.rtcSetUserResource(roomId, pulicAttrs, userId, privateAttrs, true, null);
    }

    public void rtcSetUserResource(
            String roomId,
            RTCStatusDate[] pulicAttrs,
            String userId,
            RTCStatusDate[] privateAttrs,
            IRCRTCResultCallback callback) {

        mIMSignal.rtcSetUserResource(roomId, pulicAttrs, userId, privateAttrs, false, callback);
    }

    public AsyncResult<SessionDescription> syncSubscribeLive(SessionDescription response,
                                                             String roomId,
                                                             RCRTCAVStreamType streamType,
                                                             List<? extends IStreamResource> listResources,
                                                             String sessiondesc) {
        // Holder filled by subscribeLive's callback with either the SessionDescription or the
        // error code, then returned by waitForGetResult.
        final AsyncResult.TemporaryResult<SessionDescription> tmp = AsyncResult.create(Thread.currentThread(), RTCErrorCode.CANCEL_OPERATOR);
        mMediaSignal.subscribeLive(response, roomId, streamType, listResources, sessiondesc, new IRCRTCResultDataCallback<SessionDescription>() {
            @Override
            public void onSuccess(SessionDescription data) {
                tmp.setAndNotify(data);
            }

            @Override
            public void onFailed(RTCErrorCode errorCode) {
                tmp.setAndNotify(errorCode);
            }
        });

        return tmp.waitForGetResult();
    }

    public AsyncResult syncResolutionChanged(String roomSessionId, RCRTCRoomType roomType, String clientSessionId, List<? extends IStreamResource> resources) {
        // A raw TemporaryResult is used because there is no data: success stores null and failure
        // stores the error code.
        final AsyncResult.TemporaryResult tmp = AsyncResult.create(Thread.currentThread(), RTCErrorCode.CANCEL_OPERATOR);
        mMediaSignal.onResolutionChanged(roomSessionId, roomType, clientSessionId, resources, new IRCRTCResultCallback() {
            @Override
            public void onSuccess() {
                tmp.setAndNotify(null);
            }

            @Override
            public void onFailed(RTCErrorCode errorCode) {
                tmp.setAndNotify(errorCode);
            }
        });
        return tmp.waitForGetResult();
    }

    public void leaveRoom(String roomId,
                           RCRTCRoomType roomType,
                          String clientSessionId,
                           IRCRTCResultCallback callback) {
        // The media side is quit only after the IM leave finishes, on success and on failure
        // alike, so media signaling ends even when the IM leave fails. quit gets no callback, so
        // its outcome does not change what the caller sees.
        mIMSignal.leaveRoom(roomId, new IRCRTCResultCallback() {
            @Override
            public void onSuccess() {
                mMediaSignal.quit(roomId, roomType, clientSessionId,null);
                // callback may be null; the media quit above still runs in that case.
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onFailed(RTCErrorCode errorCode) {
                mMediaSignal.quit(roomId, roomType, clientSessionId,null);
                if (callback != null) {
                    callback.onFailed(errorCode);
                }
            }
        });
    }

    public void sendleaveOtherRoomMessage(String roomId, IRCRTCResultCallback callback) {
        mIMSignal.sendleaveOtherRoomMessage(roomId,callback );
    }

    public void sendRTCPing(String roomId, IRongCoreCallback.OperationCallback callback) {
        mIMSignal.sendRTCPing(roomId, callback);
    }

    public void getRTCConfig(
            String roomId,
            String sessionId,
            long check,
            String signature,
            IRCRTCResultDataCallback<String> callback) {
        mIMSignal.getRTCConfig(roomId, sessionId, check, signature, callback);
    }

    public void setAttributeValue(final String roomId,
                                      RCAttributeType attributeType,
                                      final String key,
                                      final String value,
                                      MessageContent messageContent,
                                      final IRCRTCResultCallback callback) {
        mIMSignal.setAttributeValue(roomId, attributeType, key, value, messageContent, callback);
    }

    public void deleteAttributes(String roomId,
                                 RCAttributeType attributeType,
                                 List<String> keys,
                                 MessageContent messageContent,
                                 final IRCRTCResultCallback callback) {
        mIMSignal.deleteAttributes(roomId, attributeType, keys, messageContent, callback);
    }

    public void getAttributes(String roomId,
                              RCAttributeType attributeType,
                              List<String> keys,
                              IRCRTCResultDataCallback<Map<String, String>> callback) {
        mIMSignal.getAttributes(roomId, attributeType, keys, callback);
    }

    public void sendIMSignal(
            String signalType,
            MessageContent messageContent,
            IRongCoreCallback.ISendMessageCallback callback) {
        mIMSignal.sendIMSignal(signalType, messageContent, callback);
    }

    public void requestJoinOtherRoom(
            String inviteeRoomId,
            String inviteeUserId,
            String inviterRoomId,
            int type,
            String inviteSessionId,
            String extra,
            IRCRTCResultCallback callback) {

        mIMSignal.requestJoinOtherRoom(inviteeRoomId, inviteeUserId, inviterRoomId, type, inviteSessionId, extra, callback);
    }

    public void cancelRequestJoinOtherRoom(
            String inviteeRoomId,
            String inviteeUserId,
            String inviterRoomId,
            String inviterUserId,
            String inviteSessionId,
            String extra,
            IRCRTCResultCallback callback) {
        mIMSignal.cancelRequestJoinOtherRoom(inviteeRoomId, inviteeUserId, inviterRoomId, inviterUserId, inviteSessionId, extra, callback);
    }

    public void responseJoinOtherRoom(
            String inviterRoomId,
            String inviterUserId,
            boolean agree,
            String extra,
            boolean inviteeAutoMix,
            String inviteeRoomId,
            InviteInfo inviteInfo,
            String key,
            String inviteSessionId,
            IRCRTCResultCallback callback) {
        mIMSignal.responseJoinOtherRoom(inviterRoomId, inviterUserId,
                agree, extra, inviteeAutoMix, inviteeRoomId, inviteInfo, key, inviteSessionId, callback);

    }

    public void finishOtherRoom(String otherRoomId,
                                String extra,
                                String mainRoomId,
                                String inviteSessionId,
                                String userId,
                                String[] mixStreamKeys,
                                IRCRTCResultCallback callback) {
        mIMSignal.finishOtherRoom(otherRoomId, extra, mainRoomId, inviteSessionId, userId, mixStreamKeys, callback);
    }

    public void setMCUConfig(String roomAddress,
                             String rtcRoomId,
                             String sessionId,
                             String body,
                             IRCRTCResultDataCallback<String> callback) {
        // MCU configuration goes through the media wrapper, unlike the room and attribute calls
        // around it, which use the IM wrapper.
        mMediaSignal.setMCUConfig(roomAddress, rtcRoomId, sessionId, body, callback);
    }

    public void quitChatRoom(String roomId, final IRCRTCResultCallback callback) {
        mIMSignal.quitChatRoom(roomId, callback);
    }

    @Override
    public void onUpdate(String obfuscationKey) {

        // With no listener registered the key is dropped; it is not kept for a listener set later.
        if (mObfuscationKeyListener != null) {
            mObfuscationKeyListener.onUpdate(obfuscationKey);
        }

    }

    public void setRtcToken(String rtcToken) {
        mMediaSignal.setRtcToken(rtcToken);
    }

    public void reset() {
        mMediaSignal.reset();
    }

}
