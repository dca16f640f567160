/*
 * A facade over the native media layer: one factory holder lives as long as this object, while
 * initPeerConnection builds a connection holder, a status report manager and a publish/subscribe
 * manager for one room. Most stream operations pass straight to the publish/subscribe manager, so
 * they depend on initPeerConnection having run and on closePeerConnection not having cleared it
 * since. Track binding and audio constraints go to the factory holder instead. The status report
 * listener is kept in a field so it can be attached to report managers created later. A static
 * block loads the native library when the class is loaded and stops class setup if that load
 * throws.
 */
package cn.rongcloud.rtc.webrtc;

import android.content.Context;
import android.util.Pair;

import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCStatusReportListener;
import cn.rongcloud.rtc.api.report.RTCStatusReportManager;
import cn.rongcloud.rtc.api.stream.RCRTCLiveInfo;
import cn.rongcloud.rtc.base.RCRTCAVStreamType;
import cn.rongcloud.rtc.center.config.RCRTCConfigImpl;
import cn.rongcloud.rtc.core.MediaConstraints;
import cn.rongcloud.rtc.core.audio.AudioDeviceModule;
import cn.rongcloud.rtc.proxy.message.messagebeans.ExchangeSDPDataResult;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;
import cn.rongcloud.rtc.signal.SignalManager;
import cn.rongcloud.rtc.stat.RongRtcStatMagr;
import cn.rongcloud.rtc.utils.FinLog;

import java.util.List;

public class WebRTCCoreImpl implements IWebRTCCore {

    private static final String TAG = "WebRTCCoreImpl";
    /**
     * Made once in the constructor and shared with every connection holder and publish/subscribe
     * manager made afterwards; release frees it.
     */
    protected PeerConnectionFactoryHolder mRTCFactory;
    private Context mContext;
    private RCRTCConfigImpl mRTCConfig;
    private RTCPubSubManager mPubSubManager;
    private RTCStatusReportManager mStatusReport;
    /**
     * Stays set across closePeerConnection so that the next initPeerConnection can apply it again.
     */
    private IRCRTCStatusReportListener mStatusReportListener;

    public WebRTCCoreImpl(Context context, RCRTCConfigImpl config, AudioDeviceModule audioDeviceModule, MediaConstraints mediaConstraints) {
        mContext = context;
        mRTCConfig = config;
        mRTCFactory = new PeerConnectionFactoryHolder(context, mRTCConfig, audioDeviceModule, mediaConstraints);
        // Registers the factory holder with the SignalManager singleton; release clears this
        // registration.
        SignalManager.getInstance().setObfuscationKeyListener(mRTCFactory);
    }

    @Override
    public void initPeerConnection(String roomId, int tag, RTCConnectionEvents event) throws NullPointerException {
        // Each call makes a new holder and new managers and assigns them to the fields in place of
        // the ones from any earlier call.
        RTCConnectionHolder connectionHolder = new RTCConnectionHolder(mRTCFactory, mRTCConfig, event);
        mStatusReport = new RTCStatusReportManager(connectionHolder, mRTCConfig.getStatusReportInterval());
        // Applies the listener stored earlier, which may still be null if none was set.
        mStatusReport.setRTCStatusReportListener(mStatusReportListener);
        event.setStatusReportManager(mStatusReport);

        // The global stat singleton is pointed at this newest connection holder.
        RongRtcStatMagr.instance.setRTCConnectionHolder(connectionHolder);
        // The manager gets the same report manager that was given to the event object, so both
        // share one instance.
        mPubSubManager = new RTCPubSubManager(connectionHolder,
                roomId, mRTCFactory, tag, mStatusReport);
    }

    @Override
    public void bindingTrack(IStreamResource resource) throws NullPointerException {
        // Handled by the factory holder, so this call does not depend on initPeerConnection.
        mRTCFactory.bindingTrack(resource);
    }

    @Override
    public void publishStream(List<? extends IStreamResource> audioStreams,
                              List<? extends IStreamResource> liveStreams,
                              List<? extends IStreamResource> rtcStreams,
                              MediaCommonParams<Pair<List<MediaResourceInfo>, RCRTCLiveInfo>> params) {
        // Like the other stream operations here, this passes straight to the manager created by
        // initPeerConnection.
        mPubSubManager.publishStreams(audioStreams, liveStreams, rtcStreams, params);
    }

    @Override
    public void unpublishedStreams(List<? extends IStreamResource> audioStreams, List<? extends IStreamResource> liveStreams, List<? extends IStreamResource> rtcStreams, MediaCommonParams<List<MediaResourceInfo>> params) {
        mPubSubManager.unpublishedStreams(audioStreams, liveStreams, rtcStreams, params);
    }

    @Override
    public void subscribeStreams(List<? extends IStreamResource> audioStreams, List<? extends IStreamResource> rtcStreams, MediaCommonParams params) {
        mPubSubManager.subscribeStreams(audioStreams, rtcStreams, params);
    }

    @Override
    public void unsubscribeStreams(List<? extends IStreamResource> audioStreams, List<? extends IStreamResource> liveStreams, List<? extends IStreamResource> rtcStreams, boolean isFavored, MediaCommonParams params) {
        mPubSubManager.unsubscribeStreams(audioStreams, liveStreams, rtcStreams, isFavored, params);
    }

    @Override
    public void subscribeLiveStream(String liveUrl, RCRTCAVStreamType type, IRCRTCResultCallback callback) {
        mPubSubManager.subscribeLiveStream(liveUrl, type, callback);
    }

    @Override
    public void subscribeLiveStream(List<? extends IStreamResource> audioStreams, String liveUrl, RCRTCAVStreamType type, IRCRTCResultCallback callback) {
        mPubSubManager.subscribeLiveStream(audioStreams, liveUrl, type, callback);
    }

    @Override
    public void updateAudioConstraints(MediaConstraints audioConstraints) {
        // Goes to the factory holder, so it works whether or not a room connection exists.
        mRTCFactory.updateAudioConstraints(audioConstraints);
    }

    @Override
    public void exchangeVideoSize(List<? extends IStreamResource> cameraInputLocalStreamList, List<IStreamResource> remoteStreamList, MediaCommonParams receiver) {
        mPubSubManager.exchangeVideoSize(cameraInputLocalStreamList, remoteStreamList, receiver);
    }

    @Override
    public void reconnectConnection(boolean isJustReconnect, List<? extends IStreamResource> cameraInputLocalStreamList, List<IStreamResource> remoteStreamList, MediaCommonParams<Pair<List<MediaResourceInfo>, RCRTCLiveInfo>> receiver) {
        // The boolean flag is passed through unchanged; how a reconnect is done is left to the
        // manager.
        mPubSubManager.reConnected(isJustReconnect, cameraInputLocalStreamList, remoteStreamList, receiver);
    }

    @Override
    public void exchangeRemoteSDP(boolean isIncludeFilePath, List<? extends IStreamResource> cameraInputLocalStreamList, List<? extends IStreamResource> remoteStreamList, MediaCommonParams<ExchangeSDPDataResult> resultMediaCommonParams) {
        mPubSubManager.exchangeRemoteSDP(isIncludeFilePath, cameraInputLocalStreamList, remoteStreamList, resultMediaCommonParams);
    }

    @Override
    public void setRTCStatusReportListener(IRCRTCStatusReportListener listener) {
        mStatusReportListener = listener;
        // With no report manager yet, the listener is only stored and gets attached at the next
        // initPeerConnection.
        if (mStatusReport != null) {
            mStatusReport.setRTCStatusReportListener(listener);
        }
    }

    @Override
    public void closePeerConnection() {
        FinLog.d(TAG, "closePeerConnection");
        // The manager is released before its reference is cleared; the null checks make a second
        // close call do nothing.
        if (mPubSubManager != null) {
            mPubSubManager.release();
        }
        mPubSubManager = null;
        if (mStatusReport != null) {
            // Stopping the report manager comes after releasing the publish/subscribe manager, and
            // the field is then cleared so a later setRTCStatusReportListener only stores the
            // listener.
            mStatusReport.stop();
        }
        mStatusReport = null;
    }

    @Override
    public void release() {
        FinLog.d(TAG, "release");
        // Room state is torn down first; the stored listener, the factory holder and the signal
        // registration are dropped after it.
        closePeerConnection();
        // The status report listener is kept between rooms and dropped only here.
        mStatusReportListener = null;
        if (mRTCFactory != null) {
            mRTCFactory.release();
        }
        // Undoes the registration made in the constructor, so the signal manager no longer points
        // at the released factory holder.
        SignalManager.getInstance().setObfuscationKeyListener(null);
    }

    static {
        try {
            // Runs once when the class is loaded, before any instance can be made.
            System.loadLibrary("_" + "RongRTC_so");
            FinLog.d(TAG, "'" + "lib" + "_" + "RongRTC_" + "so.so' loaded!");
        } catch (Exception ex) {
            FinLog.e(TAG, ex.getMessage());
            // An exception thrown from a static initializer makes class setup fail, so this class
            // cannot be used afterwards.
            throw new RuntimeException("load '" + "lib" + "_" + "RongRTC_" + "so.so' failed!!");
        }
    }
}
