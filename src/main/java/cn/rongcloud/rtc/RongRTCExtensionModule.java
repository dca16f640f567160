/*
 * Connects the RTC engine to the IM library's module lifecycle by forwarding IM events to the
 * RTCEngineImpl singleton. onCreate initializes the session manager and hands the engine the app
 * key, onLogin passes the token on, and connection-status changes are relayed to the engine. The
 * module also registers the RTC signalling message types with the IM library and answers
 * hardware-resource queries by checking whether the engine's default microphone or camera stream
 * is active. The destroy, logout, disconnect and service-connected callbacks do nothing.
 */
package cn.rongcloud.rtc;

import android.content.Context;

import cn.rongcloud.rtc.api.stream.RCRTCCameraOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCMicOutputStream;
import cn.rongcloud.rtc.center.stream.RCCameraOutputStreamImpl;
import cn.rongcloud.rtc.center.stream.RCMicOutputStreamImpl;
import cn.rongcloud.rtc.engine.RTCEngineImpl;
import cn.rongcloud.rtc.proxy.message.CancelInviteMessage;
import cn.rongcloud.rtc.proxy.message.EndInviteMessage;
import cn.rongcloud.rtc.proxy.message.InviteAnswerMessage;
import cn.rongcloud.rtc.proxy.message.InviteMessage;
import cn.rongcloud.rtc.proxy.message.InviteTimeoutMessage;
import cn.rongcloud.rtc.proxy.message.KickMessage;
import cn.rongcloud.rtc.proxy.message.ModifyResourceMessage;
import cn.rongcloud.rtc.proxy.message.PublishResourceMessage;
import cn.rongcloud.rtc.proxy.message.RoomUserStateMessage;
import cn.rongcloud.rtc.proxy.message.TotalContentResources;
import cn.rongcloud.rtc.proxy.message.UnPublishResourceMessage;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.RongRTCSessionManager;

import io.rong.imlib.IHandler;
import io.rong.imlib.IMLibExtensionModule;
import io.rong.imlib.IRongCoreListener;
import io.rong.imlib.model.HardwareResource;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

import java.util.ArrayList;
import java.util.List;

public class RongRTCExtensionModule implements IMLibExtensionModule {

    private static final String TAG = "RongRTCExtensionModule";

    @Override
    public void onCreate(Context context, String appKey) {
        FinLog.d(TAG, "onCreate: ");
        // The session manager gets the Android context here, before the engine receives the app
        // key on the next line.
        RongRTCSessionManager.getInstance().init(context);
        RTCEngineImpl.getInstance().setAppKey(appKey);
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onLogin(String token, String appKey) {
        FinLog.d(TAG, "onLogin: ");
        // Both the token and the app key go to the engine, so it receives the app key again at
        // login as well as at creation.
        RTCEngineImpl.getInstance().onIMLogin(token, appKey);
    }

    @Override
    public void onLogout() {

    }

    @Override
    public List<Class<? extends MessageContent>> getMessageContentList() {
        // Each call builds a fresh list: first the publish, room-state and kick message types,
        // then the invite-flow types.
        List<Class<? extends MessageContent>> list = new ArrayList<>();
        list.add(PublishResourceMessage.class);
        list.add(UnPublishResourceMessage.class);
        list.add(ModifyResourceMessage.class);
        list.add(RoomUserStateMessage.class);
        list.add(KickMessage.class);
        list.add(TotalContentResources.class);

        list.add(InviteMessage.class);
        list.add(InviteTimeoutMessage.class);
        list.add(CancelInviteMessage.class);
        list.add(InviteAnswerMessage.class);
        list.add(EndInviteMessage.class);
        return list;
    }

    @Override
    public List<Class<? extends MessageContent>> getCmdMessageContentList() {
        // Registers no command message types and returns null rather than an empty list.
        return null;
    }

    @Override
    public boolean onReceiveMessage(Message message, int offset, boolean hasPackage, int reason) {
        // Always returns false. RTC_ROOM messages reach the engine through RongRTCMessageRouter
        // instead.
        return false;
    }

    @Override
    public void onConnectStatusChanged(IRongCoreListener.ConnectionStatusListener.ConnectionStatus status) {
        FinLog.v(TAG,"onChanged() connectionStatus = " + status);
        // The status is turned back into the same enum type by looking up its numeric value, and
        // the result is passed to the engine.
        RTCEngineImpl.getInstance().onIMConnectChanged(IRongCoreListener.ConnectionStatusListener.ConnectionStatus.valueOf(status.getValue()));
    }

    @Override
    public void onDisconnect() {

    }

    @Override
    public void onServiceConnected(Context context, IHandler iHandler, IRongCoreListener.OnReceiveMessageListener onReceiveMessageListener) {

    }

    @Override
    public boolean onRequestHardwareResource(HardwareResource.ResourceType resourceType) {
        // Returns true only when the matching default stream exists and is recording or capturing.
        // Any other resource type, or a null stream, gives false. The casts assume the engine's
        // default streams are the Impl classes; any other implementation would throw
        // ClassCastException.
        if (resourceType == HardwareResource.ResourceType.AUDIO) {
            RCRTCMicOutputStream defAudioStream = RTCEngineImpl.getInstance().getDefaultAudioStream();
            if (defAudioStream != null) {
                return ((RCMicOutputStreamImpl) defAudioStream).isRecording();
            }
        } else if (resourceType == HardwareResource.ResourceType.VIDEO) {
            RCRTCCameraOutputStream defVideoStream = RTCEngineImpl.getInstance().getDefaultVideoStream();
            if (defVideoStream != null) {
                return ((RCCameraOutputStreamImpl) defVideoStream).isCapturing();
            }
        }
        return false;
    }
}
