/*
 * Holds one PeerConnection, built in the constructor from a fixed RTCConfiguration, and exposes
 * stream add, remove and lookup plus stats calls guarded by a lock, along with blocking SDP
 * negotiation helpers. Each blocking helper starts an asynchronous create or set step, then parks
 * the calling thread on an AsyncResult until an SDP observer callback stores a description or an
 * error code. The inner PCObserver forwards ICE, track and stream events to the
 * RTCConnectionEvents listener. When the config enables audio or video encryption, it also
 * attaches custom frame decryptors to incoming receivers, while outgoing tracks get encryptors
 * through bindStreamEncryption. release clears the listener and disposes the connection, cached
 * senders and crypto factories, after which isAvailable is false and most calls return defaults
 * without touching the connection.
 */
package cn.rongcloud.rtc.webrtc;

import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.base.AsyncResult;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.center.config.RCRTCConfigImpl;
import cn.rongcloud.rtc.core.DataChannel;
import cn.rongcloud.rtc.core.IceCandidate;
import cn.rongcloud.rtc.core.Logging;
import cn.rongcloud.rtc.core.MediaConstraints;
import cn.rongcloud.rtc.core.MediaStream;
import cn.rongcloud.rtc.core.MediaStreamTrack;
import cn.rongcloud.rtc.core.PeerConnection;
import cn.rongcloud.rtc.core.RtpReceiver;
import cn.rongcloud.rtc.core.RtpSender;
import cn.rongcloud.rtc.core.RtpTransceiver;
import cn.rongcloud.rtc.core.SdpObserver;
import cn.rongcloud.rtc.core.SessionDescription;
import cn.rongcloud.rtc.core.StatsObserver;
import cn.rongcloud.rtc.crypto.CustomFrameDecryptorFactory;
import cn.rongcloud.rtc.crypto.CustomFrameEncryptorFactory;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.RTCSDPTools;
import cn.rongcloud.rtc.utils.ReportUtil;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The connection is created only from the constructor, so once release has disposed it this holder
 * cannot be reopened and a new instance is needed.
 */
public class RTCConnectionHolder {

  private static final String TAG = "RTCConnectionHolder";
  // The following are related to the native layer for turning on/off WebRTC options.
  private static final String DTLS_SRTP_KEY_AGREEMENT_CONSTRAINT = "DtlsSrtpKeyAgreement";
  // Connection --------------------------------------------------------
  private PeerConnection mConnection;
  /**
   * Passed to createPeerConnection, so every native callback for this connection lands in
   * PCObserver, which reads the holder's events field.
   */
  private final PCObserver pcObserver = new PCObserver();
  /**
   * Guards the stream, stats and release paths; the negotiation paths rely on isAvailable checks
   * instead, and onSetRemoteDescription is synchronized on the holder itself, which is a different
   * monitor.
   */
  private Object mConnectionLock = new Object();
  /**
   * Keyed by track id; filled by getSendersByTrackId when an encryptor is attached and disposed in
   * release.
   */
  private Map<String, RtpSender> cachedRtpSenders = new HashMap<>();
  private boolean everOfferIsCreated;//是否offer/answer中
  /**
   * Set to null at the start of release. Each callback copies it into a local before the null
   * check, so a release between the check and the call cannot turn the call into a null
   * dereference.
   */
  private RTCConnectionEvents events;
  private PeerConnectionFactoryHolder factory;
  private RCRTCConfigImpl mRTCConfig;

  public class PCObserver implements PeerConnection.Observer {


    @Override
    public void onConnectionChange(PeerConnection.PeerConnectionState newState) {}

    @Override
    public void onSignalingChange(PeerConnection.SignalingState newState) {
      FinLog.d(TAG, "SignalingState: " + newState);
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
      // Every state change is reported before the listener check, so reporting continues after
      // release has cleared the listener.
      ReportUtil.libStatus(ReportUtil.TAG.ONICECONNECTIONCHANGE, "state", newState);
      RTCConnectionEvents events = RTCConnectionHolder.this.events;
      if (events == null) {
        return;
      }
      // Only CONNECTED and FAILED reach the listener, and FAILED is delivered as
      // onIceDisconnected; states such as DISCONNECTED or CLOSED are only reported.
      if (newState == PeerConnection.IceConnectionState.CONNECTED) {
        events.onIceConnected();
      } else if (newState == PeerConnection.IceConnectionState.FAILED) {
        events.onIceDisconnected();
      }
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
      FinLog.d(TAG, "IceGatheringState: " + newState);
    }

    @Override
    public void onIceConnectionReceivingChange(boolean receiving) {
      FinLog.d(TAG, "IceConnectionReceiving changed to " + receiving);

    }

    @Override
    public void onRenegotiationNeeded() {
    }

    @Override
    public void onIceCandidate(final IceCandidate candidate) {
      RTCConnectionEvents events = RTCConnectionHolder.this.events;
      if (events != null) {
        events.onIceCandidate(candidate);
      }
    }

    @Override
    public void onIceCandidatesRemoved(final IceCandidate[] candidates) {
      RTCConnectionEvents events = RTCConnectionHolder.this.events;
      if (events != null) {
        events.onIceCandidatesRemoved(candidates);
      }
    }

    @Override
    public void onAddStream(MediaStream stream) { }

    @Override
    public void onRemoveStream(MediaStream rtcStream) {
      // The stream id is reported before the listener is notified, and the decryptors are released
      // even when no listener is set.
      ReportUtil.libStatus(ReportUtil.TAG.ONREMOVEREMOTESTREAM, "streamId", rtcStream.getId());

      RTCConnectionEvents events = RTCConnectionHolder.this.events;
      if (events != null) {
        events.onRemoveStream(rtcStream);
      }

      // Only the first audio track and the first video track of the stream have their decryptors
      // released, looked up by track id.
      if(rtcStream.audioTracks.size() != 0){
        CustomFrameDecryptorFactory.getInstance().releaseAudioDecryptor(rtcStream.audioTracks.get(0).id());
      }

      if(rtcStream.videoTracks.size() != 0){
        CustomFrameDecryptorFactory.getInstance().releaseVideoDecryptor(rtcStream.videoTracks.get(0).id());
      }

    }

    @Override
    public void onDataChannel(final DataChannel dc) {
      RTCConnectionEvents events = RTCConnectionHolder.this.events;
      if (events != null) {
        // Data channels are not used; an incoming one is surfaced to the listener as a connection
        // error.
        events.onRTCConnectionError("AppRTC doesn't use data channels, but got: " + dc.label() + " anyway!");
      }
    }

    @Override
    public void onTrack(RtpTransceiver transceiver) {}

    @Override
    public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
      RTCConnectionEvents events = RTCConnectionHolder.this.events;
      if (events != null) {
        events.onAddTrack(receiver, mediaStreams);
      }

      // The kind of the received track selects the audio or video branch. Both branches need at
      // least one stream, because the first stream's id goes to the decryptor factory, and the
      // factory is registered as the receiver's dispose observer.
      MediaStreamTrack track = receiver.track();
      if("audio".equals(track.kind()) && mediaStreams != null && mediaStreams.length!=0) {
        FinLog.i(TAG, "custom_crypto rtpReceiver audio recv track id:" + receiver.track().id() + " stream:" + mediaStreams[0].getId());
        // The listener may be null here, but mRTCConfig is dereferenced unconditionally, so it
        // must be set for any track to be handled.
        if(RTCConnectionHolder.this.mRTCConfig.isAudioEncryptionEnable()) {
          CustomFrameDecryptorFactory customFrameDecryptorFactory = CustomFrameDecryptorFactory.getInstance();
          receiver.setCustomFrameDecryptor(customFrameDecryptorFactory.createCustomAudioFrameDecryptor(receiver.track().kind(), receiver.track().id(), mediaStreams[0].getId()));
          receiver.setDisposeObserver(customFrameDecryptorFactory);
          FinLog.i(TAG, "custom_crypto rtpReceiver setCustomFrameDecryptor audio");
        }
      }

      if("video".equals(track.kind()) && mediaStreams != null && mediaStreams.length!=0) {
        FinLog.i(TAG, "custom_crypto rtpReceiver video recv track id:" + receiver.track().id() + " stream:" + mediaStreams[0].getId());
        if(RTCConnectionHolder.this.mRTCConfig.isVideoEncryptionEnable()) {
          CustomFrameDecryptorFactory customFrameDecryptorFactory = CustomFrameDecryptorFactory.getInstance();
          receiver.setCustomFrameDecryptor(customFrameDecryptorFactory.createCustomVideoFrameDecryptor(receiver.track().kind(), receiver.track().id(), mediaStreams[0].getId()));
          receiver.setDisposeObserver(customFrameDecryptorFactory);
          FinLog.i(TAG, "custom_crypto setCustomFrameDecryptor video");
        }
      }
    }
  }

  /**
   * factory and mRTCConfig must be non-null because the native connection is built immediately
   * from both; events may be null.
   */
  public RTCConnectionHolder(PeerConnectionFactoryHolder factory, RCRTCConfigImpl mRTCConfig, RTCConnectionEvents events) {
    this.factory = factory;
    this.mRTCConfig = mRTCConfig;
    this.events = events;
    createRongRTCConnectionInternal();
  }

  private void createRongRTCConnectionInternal() {


    FinLog.d(TAG, "Create RongRTC connection.");
    MediaConstraints sdpMediaConstraints = new MediaConstraints();

    // No STUN or TURN servers are listed, so the connection gathers only local host candidates
    // itself.
    List<PeerConnection.IceServer> iceServers = new ArrayList<>();

    PeerConnection.RTCConfiguration rtcConfig =
        new PeerConnection.RTCConfiguration(iceServers);
    // TCP candidates on, a single bundled transport with RTCP multiplexing required, continual
    // gathering so candidates keep coming as networks change, and an ECDSA certificate.
    rtcConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.ENABLED;
    rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
    rtcConfig.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
    rtcConfig.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
    rtcConfig.keyType = PeerConnection.KeyType.ECDSA;
    // The SRTP flag drives enableDtlsSrtp and the DtlsSrtpKeyAgreement optional constraint
    // together, so the two always agree; for example, isSRTPEnable false gives enableDtlsSrtp
    // FALSE and a constraint value of "false".
    if (mRTCConfig.isSRTPEnable()) {
      rtcConfig.enableDtlsSrtp = Boolean.TRUE;
      sdpMediaConstraints.optional.add(
          new MediaConstraints.KeyValuePair(DTLS_SRTP_KEY_AGREEMENT_CONSTRAINT, String.valueOf(true)));
      FinLog.d(TAG, "DTLS_SRTP_KEY_AGREEMENT_CONSTRAINT= " + String.valueOf(true));
    }else{
      rtcConfig.enableDtlsSrtp = Boolean.FALSE;
      sdpMediaConstraints.optional.add(
          new MediaConstraints.KeyValuePair(DTLS_SRTP_KEY_AGREEMENT_CONSTRAINT, String.valueOf(false)));
      FinLog.d(TAG, "DTLS_SRTP_KEY_AGREEMENT_CONSTRAINT= " + String.valueOf(false));
    }
    // The only assignment of mConnection; isAvailable and every other method read it afterwards.
    mConnection = factory.createPeerConnection(rtcConfig, sdpMediaConstraints, pcObserver);
    FinLog.d(TAG, "RongRTC connection created." + mConnection);
    // Enable verbose logging of libWebRTC.
    Logging.enableTracing(
        "logcat:",
        EnumSet.of(Logging.TraceLevel.TRACE_DEFAULT));
  }

  /**
   * Returns 0 both when the connection is released and when it has no streams, so callers cannot
   * tell the two apart.
   */
  public int getPublishedStreamSize() {
    synchronized (mConnectionLock) {
      if (isAvailable()) {
        return mConnection.getStreamSize();
      }
      return 0;
    }
  }

  /**
   * Adding a stream that is already present returns true without re-adding it, so repeated calls
   * are harmless; false means the connection is unavailable or the native add failed.
   */
  public boolean addStream(MediaStream stream) {
    synchronized (mConnectionLock) {
      if (isAvailable()) {
        if (!mConnection.containStream(stream)) {
          return mConnection.addStream(stream);
        }
        return true;
      }
      return false;
    }
  }

  /**
   * Must run after the track's stream has been added, because the encryptor is attached to the
   * RtpSender found by track id; if no sender exists yet, nothing is attached. Tracks of other
   * kinds, or whose kind has encryption disabled, are ignored.
   */
  public void bindStreamEncryption(MediaStreamTrack track, String roomId) {
    if(mRTCConfig.isAudioEncryptionEnable() && "audio".equals(track.kind())) {
      setRtpSenderAudioEncryptor(track.id(), roomId);
    } else if(mRTCConfig.isVideoEncryptionEnable() && "video".equals(track.kind())) {
      setRtpSenderVideoEncryptor(track.id(), roomId);
    }
  }

  /**
   * The config flag is checked again here, and the sender's own track kind and id are passed to
   * the factory together with roomId.
   */
  private void setRtpSenderAudioEncryptor(String trackId, String roomId){
    if(mRTCConfig.isAudioEncryptionEnable()) {
      CustomFrameEncryptorFactory factory = CustomFrameEncryptorFactory.getInstance();
      if(CustomFrameEncryptorFactory.getInstance() != null) {
        RtpSender sender = getSendersByTrackId(trackId);
        if (sender != null) {
          FinLog.i(TAG, "custom_crypto audio setCustomFrameEncryptor");
          sender.setCustomFrameEncryptor(factory.createCustomAudioFrameEncryptor(sender.track().kind(), sender.track().id(), roomId));
          sender.setDisposeObserver(factory);
        }
      }
    }
  }

  /**
   * Same steps as the audio variant, using the video flag and the video encryptor.
   */
  private void setRtpSenderVideoEncryptor(String trackId, String roomId){
    if(mRTCConfig.isVideoEncryptionEnable()) {
      CustomFrameEncryptorFactory factory = CustomFrameEncryptorFactory.getInstance();
      if(CustomFrameEncryptorFactory.getInstance() != null) {
        RtpSender sender = getSendersByTrackId(trackId);
        if (sender != null) {
          FinLog.i(TAG, "custom_crypto video setCustomFrameEncryptor");
          sender.setCustomFrameEncryptor(factory.createCustomVideoFrameEncryptor(sender.track().kind(), sender.track().id(), roomId));
          sender.setDisposeObserver(factory);
        }
      }
    }
  }
  /**
   * 根据trackID 获取rtpsender并缓存, 其余的sender直接释放
   */
  private RtpSender getSendersByTrackId(String trackId){
    // Every current sender is expected to have a track, since its id is read without a null check.
    // For example, with senders for tracks a and b and trackId b, the sender for a is disposed and
    // the sender for b is cached and returned. When no sender matches, the result is whatever was
    // cached earlier for that id, or null. This runs without mConnectionLock.
    List<RtpSender> senders = getCurrentSenders();
    if(senders != null){
      for(RtpSender sender : senders) {
        if(sender.track().id().equals(trackId)) {
          cachedRtpSenders.put(trackId, sender);
        } else {
          sender.dispose();
        }
      }
      return cachedRtpSenders.get(trackId);
    }
    return null;
  }
  /**
   * 获取当前的所有sender
   */
  private List<RtpSender> getCurrentSenders() {
    // Stays null when the connection is unavailable, which getSendersByTrackId treats as having no
    // senders.
    List<RtpSender> rtpSenders = null;
    if (isAvailable()) {
      rtpSenders = mConnection.getCurrentSenders();
    }
    return rtpSenders;
  }
  /**
   * 释放添加加密器期间，创建的缓存的无用的rtpsender;
   */
  private void releaseCachedRtpSenders(){
    // Disposes each cached sender before the map is cleared.
    for(String key : cachedRtpSenders.keySet()) {
      cachedRtpSenders.get(key).dispose();
    }
    cachedRtpSenders.clear();
    // The map reference itself is dropped, so sender lookups must not run after release.
    cachedRtpSenders=null;
  }

  /**
   * Returns null when the connection is unavailable.
   */
  public MediaStream getMediaStream(String streamId){
    synchronized (mConnectionLock) {
      if (isAvailable()) {
        return mConnection.getStream(streamId);
      }
      return null;
    }
  }

  public void removeStream(MediaStream rtcStream){
    synchronized (mConnectionLock) {
      if (isAvailable()) {

        mConnection.removeStream(rtcStream);
      }
    }
  }

  /**
   * The listener is cleared before taking the lock, so callbacks that fire while the connection is
   * disposed find no listener.
   */
  public void release() {
    FinLog.d(TAG, "release start");
    this.events = null;

    synchronized (mConnectionLock) {
      // The track-id store is cleared even when the connection is already unavailable, so a second
      // release call only repeats this step.
      RTCTrackIdDB.getInstance().clear();
      if (!isAvailable()) {
        FinLog.d(TAG, "PeerConnection Not Available");
        return;
      }
      FinLog.d(TAG, "real release PeerConnection");
      if (mConnection != null) {
        // The connection is disposed before the cached senders and the crypto factories are
        // released.
        mConnection.dispose();
      }
      releaseCachedRtpSenders();
      CustomFrameDecryptorFactory.getInstance().release();
      CustomFrameEncryptorFactory.getInstance().release();
      // Reset so that everOfferIsCreated() reports false after release.
      everOfferIsCreated = false;
    }

    FinLog.d(TAG, "release end");
  }

  /**
   * Becomes true only when a remote description has been applied successfully. Creating an offer
   * alone does not set it.
   */
  public boolean everOfferIsCreated(){
    return everOfferIsCreated;
  }

  public boolean isAvailable() {
    // Reads the field once so the null check and isClose act on the same object.
    PeerConnection connection = mConnection;
    return connection != null && !connection.isClose();
  }

  /**
   * Blocks until the offer has been created and applied as the local description. The result holds
   * that description or an error code, and ICE-restart reporting happens only when restartIce is
   * true.
   */
  public AsyncResult<SessionDescription> syncCreateAndSetOffer(String roomId,
      boolean restartIce, int relayType) {
    final AsyncResult.TemporaryResult res = AsyncResult
        .create(Thread.currentThread(), RTCErrorCode.CANCEL_OPERATOR);
    if (restartIce) {
      ReportUtil.libTask(ReportUtil.TAG.RESETICE, "roomId", roomId);
    }
    createAndSetOffer(roomId, restartIce, relayType, new IRCRTCResultDataCallback<SessionDescription>() {
      @Override
      public void onSuccess(SessionDescription localSessionDescription) {
        if (restartIce) {
          ReportUtil.libRes(ReportUtil.TAG.RESETICE, "code|roomId", 0, roomId);
        }
        res.setAndNotify(localSessionDescription);
      }
      @Override
      public void onFailed(RTCErrorCode rtcErrorCode) {
        if (restartIce) {
          ReportUtil.libError(ReportUtil.TAG.RESETICE, true, "roomId|code|desc", roomId,
              rtcErrorCode.getValue(), rtcErrorCode.getReason());
        }
        res.setAndNotify(rtcErrorCode);
      }
    });
    // Blocks the calling thread until one of the two callbacks above stores a result.
    return res.waitForGetResult();
  }

  private void createAndSetOffer(final String roomId, boolean restartIce, int relayType,
      final IRCRTCResultDataCallback<SessionDescription> callback) {
    ReportUtil.libTask(ReportUtil.TAG.CREATEOFFER, "restartIce", restartIce);
    // Captured once so the availability checks and createOffer act on the same connection object.
    final PeerConnection connection = mConnection;
    if (!isAvailable()) {
      ReportUtil.libError(ReportUtil.TAG.CREATEOFFER,
          "code|errorMsg", RTCErrorCode.RongRTCCodeRTCConnectionIsNull.getValue(), "PeerConnection Is Null");
      if (callback != null) {
        callback.onFailed(RTCErrorCode.RongRTCCodeRTCConnectionIsNull);
      }
      return;
    }
    FinLog.d(TAG, " Create OFFER");
    // Any local SDP error is mapped to RongRTCCodeSessionNegotiateOfferError and the error text is
    // dropped; relayType and the config are handed to the observer.
    final RTCLocalSdpObserver localSdpObserver = new RTCLocalSdpObserver(roomId, mRTCConfig, connection,relayType, new RTCLocalSdpObserver.RTCSdpLocalSetListener() {
      @Override
      public void onLocalSdpSetSuccess(SessionDescription localSessionDescription) {
        if (callback != null) {
          callback.onSuccess(localSessionDescription);
        }
      }

      @Override
      public void onLocalSetError(String err) {
        if (callback != null) {
          callback.onFailed(RTCErrorCode.RongRTCCodeSessionNegotiateOfferError);
        }
      }
    });
    // Availability is checked again just before createOffer, so a release after the first check is
    // reported as released instead of calling into a closed connection.
    if (this.isAvailable()) {
      connection.createOffer(localSdpObserver, getSdpMediaConstraints(restartIce));
    } else {
      ReportUtil.libError(ReportUtil.TAG.CREATEOFFER, "code|errorMsg", RTCErrorCode.RongRTCCodeRTCConnectionIsNull.getValue(), "PeerConnection Is Released");
      if (callback != null) {
        callback.onFailed(RTCErrorCode.RongRTCCodeRTCConnectionIsNull);
      }
    }
  }

  /**
   * Offers and answers both request audio and video reception. IceRestart is always set
   * explicitly, to "true" or "false", instead of being left out.
   */
  private MediaConstraints getSdpMediaConstraints(boolean restartIce) {
    MediaConstraints mediaConstraints = new MediaConstraints();
    mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
    mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
    //协商中重新创建offer 则需要重连ice
    if (restartIce) {
      mediaConstraints.optional.add(new MediaConstraints.KeyValuePair("IceRestart", "true"));
    } else {
      mediaConstraints.optional.add(new MediaConstraints.KeyValuePair("IceRestart", "false"));
    }
    return mediaConstraints;
  }

  /**
   * The result holds null on success or an error code; the four bitrates are passed through in the
   * same order.
   */
  public AsyncResult syncSetRemoteDescription(final SessionDescription remoteSdpJson,
      int videoMinBitrate, int videoMaxBitrate, int audioMaxBitrate, int audioMinBitrate) {
    final AsyncResult.TemporaryResult res = AsyncResult
        .create(Thread.currentThread(), RTCErrorCode.CANCEL_OPERATOR);
    this.onSetRemoteDescription(remoteSdpJson, videoMinBitrate, videoMaxBitrate, audioMaxBitrate,
        audioMinBitrate,
        new IRCRTCResultCallback() {
          @Override public void onSuccess() {
            FinLog.d(TAG, "syncSetRemoteDescription onSuccess");
            res.setAndNotify(null);
          }

          @Override public void onFailed(RTCErrorCode rtcErrorCode) {
            FinLog.e(TAG, "syncSetRemoteDescription onFailed");
            res.setAndNotify(rtcErrorCode);
          }
        });
    return res.waitForGetResult();
  }

  /**
   * Synchronized on the holder, so overlapping calls apply their SDP rewrites one at a time, while
   * the observer reports later. The early exit fires only when a connection object exists but is
   * closed; a null connection goes on to the isAvailable check before setRemoteDescription.
   */
  private synchronized void onSetRemoteDescription(final SessionDescription remoteSdpJson,
      int videoMinBitrate, int videoMaxBitrate, int audioMaxBitrate, int audioMinBitrate,
      final IRCRTCResultCallback callback) {
    ReportUtil.libTask(ReportUtil.TAG.SETREMOTESDP, "desc", "setRemoteSDP");
    final PeerConnection connection = mConnection;
    if (!isAvailable() && connection != null) {
      FinLog.e(TAG, "blinkConnection == null，give up the setRemoteDescription");
      // blinkConnection 为空证明当前已离会
      ReportUtil.libError(ReportUtil.TAG.SETREMOTESDP,
          "code|errorMsg", RTCErrorCode.RongRTCCodeRTCConnectionIsNull.getValue(),
          "PeerConnection Is Null or Closing");
      if (callback != null) {
        callback.onFailed(RTCErrorCode.RongRTCCodeRTCConnectionIsNull);
      }
      return;
    }
    // Set default your codec! Maybe the developer want to chang the codec,
    // so change this part~
    String sdpDescription = remoteSdpJson.description;
    // First rewrite prefers H264 for video within the given video and audio bitrate bounds.
    sdpDescription = RTCSDPTools.preferRemoteCodec(sdpDescription, "H264", false, videoMinBitrate, videoMaxBitrate, audioMaxBitrate, audioMinBitrate);

    FinLog.d(TAG,
        "audioConfig: audio option for remote sdp audio bitrate : " + mRTCConfig.getAudioBitrate()
            + " , codecType :" + mRTCConfig.getAudioCodecType().name());

    // Second rewrite prefers the configured audio codec and passes the configured audio bitrate in
    // the slot that the first call uses for videoMinBitrate.
    sdpDescription = RTCSDPTools.preferRemoteCodec(sdpDescription, mRTCConfig.getAudioCodecType().name(), true,
        mRTCConfig.getAudioBitrate(),videoMaxBitrate,audioMaxBitrate,audioMinBitrate);
    // Opus start bitrate and stereo are written only when a bitrate is configured or stereo is on;
    // with a bitrate of 0 and stereo off, the SDP is left as it is.
    if (mRTCConfig.getAudioBitrate() > 0 || mRTCConfig.isStereo()) {
      sdpDescription = RTCSDPTools.setStartBitrate("opus", false, sdpDescription,
          mRTCConfig.getAudioBitrate(), mRTCConfig.isStereo());
    }
    // A new description keeps the original type with the rewritten text, so remoteSdpJson itself
    // is left unchanged.
    final SessionDescription sdp =
        new SessionDescription(remoteSdpJson.type, sdpDescription);
    FinLog.i(TAG, "setRemoteDescription: " + "\r\n" + sdp.description);
    final RTCRemoteSdpObserver sdpObserver = new RTCRemoteSdpObserver(sdp, new RTCRemoteSdpObserver.SdpSetRemoteListener() {
      @Override
      public void onRemoteSdpSetSuccess() {
        // Marks negotiation as begun only after the remote description has been applied. Unlike in
        // createAndSetOffer, the callback is used without a null check here.
        everOfferIsCreated = true;
        callback.onSuccess();
      }

      @Override
      public void onRemoteSetError(String str) {
        callback.onFailed(RTCErrorCode.RongRTCCodeSessionNegotiateSetRemoteError);
      }
    });

    // Checked again because the connection may have been released while the SDP was being
    // rewritten.
    if (this.isAvailable()) {
      connection.setRemoteDescription(sdpObserver, sdp);
    } else {
      ReportUtil.libError(ReportUtil.TAG.SETREMOTESDP,
          "code|errorMsg", RTCErrorCode.RongRTCCodeRTCConnectionIsNull.getValue(), "PeerConnection Is Null or Released");
      callback.onFailed(RTCErrorCode.RongRTCCodeRTCConnectionIsNull);
    }
  }

  /**
   * 同步的获取answerSdp
   * 同步代码块中调用，需要单独的线程
   */
  public AsyncResult syncCreateAnswer(String roomId) {

    // The result holds null on success or an error code. The answer is not returned to the caller;
    // it is applied to the connection as the local description.
    final AsyncResult.TemporaryResult res = AsyncResult
        .create(Thread.currentThread(), RTCErrorCode.CANCEL_OPERATOR);
    ReportUtil.libTask(ReportUtil.TAG.CREATEANSWER, "roomId", roomId);
    // When the connection is unavailable, the result is filled at once, so getResult at the end
    // returns without blocking.
    if (this.isAvailable()) {
      AnswerSdpObserver observer = new AnswerSdpObserver(roomId, new IRCRTCResultCallback() {
        @Override
        public void onSuccess() {
          res.setAndNotify(null);
        }

        @Override
        public void onFailed(RTCErrorCode rtcErrorCode) {
          res.setAndNotify(rtcErrorCode);
        }
      });
      this.mConnection.createAnswer(observer, getSdpMediaConstraints(false));
      // This blocks until the observer sets the result and unparks this thread, which was passed
      // to AsyncResult.create.
      res.waitForGetResult();
    } else {
      res.setAndNotify(RTCErrorCode.RongRTCCodeRTCTokenIsNull);
      ReportUtil.libError(ReportUtil.TAG.CREATEANSWER,
          "code|errorMsg", RTCErrorCode.RongRTCCodeRTCConnectionIsNull.getValue(), "PeerConnection Is Released");
    }
    // Returns whatever setAndNotify stored in either branch.
    return res.getResult();
  }

  /**
   * A null track selector asks for stats of the whole connection; returns false when the
   * connection is released.
   */
  public boolean getStatus(StatsObserver observer) {
    synchronized (mConnectionLock) {
      if (isAvailable()) {
        return mConnection.getStats(observer, null);
      }
      return false;
    }
  }

  /**
   * Two instances take part in each answer. The first is passed only to createAnswer, so only its
   * create callbacks fire, and the second is passed only to setLocalDescription, so only its set
   * callbacks fire.
   */
  private class AnswerSdpObserver implements SdpObserver {

    private SessionDescription mAnswerSDP;
    private String mRoomId;
    private IRCRTCResultCallback mCallback;

    public AnswerSdpObserver(String roomId, IRCRTCResultCallback callback) {
      this.mRoomId = roomId;
      this.mCallback = callback;
    }

    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {

      ReportUtil.libRes(ReportUtil.TAG.CREATEANSWER, "code",0);
      //设置LocalSdp
      ReportUtil.libTask(ReportUtil.TAG.SETLOCALSDP, "roomId", mRoomId);
      // A fresh observer for the set phase carries the created answer for error reports and shares
      // the same callback.
      AnswerSdpObserver observer = new AnswerSdpObserver(mRoomId, mCallback);
      observer.mAnswerSDP = sessionDescription;
      if (isAvailable()) {
        mConnection.setLocalDescription(observer, sessionDescription);
      } else {
        ReportUtil.libError(ReportUtil.TAG.SETLOCALSDP, "code|desc|sdp",
            RTCErrorCode.RongRTCCodeRTCConnectionIsNull.getValue(),
            RTCErrorCode.RongRTCCodeRTCConnectionIsNull.getReason(), mAnswerSDP);
        mCallback.onFailed(RTCErrorCode.RongRTCCodeRTCConnectionIsNull);
      }
    }

    @Override
    public void onSetSuccess() {
      ReportUtil.libRes(ReportUtil.TAG.SETLOCALSDP, "code", 0);
      // The caller's callback succeeds only once the answer is the local description, which
      // unparks syncCreateAnswer.
      mCallback.onSuccess();
    }

    @Override
    public void onCreateFailure(String s) {
      ReportUtil.libError(ReportUtil.TAG.CREATEANSWER, "code|desc", RTCErrorCode.CREATE_ANSWER_FAILURE.getValue(), s);
      // Creation failures use CREATE_ANSWER_FAILURE, while failures to set the answer are mapped
      // to RongRTCCodeSessionNegotiateOfferError and report the answer SDP.
      mCallback.onFailed(RTCErrorCode.CREATE_ANSWER_FAILURE);
    }

    @Override
    public void onSetFailure(String s) {
      ReportUtil.libError(ReportUtil.TAG.SETLOCALSDP, "code|desc|sdp",
          RTCErrorCode.RongRTCCodeSessionNegotiateOfferError.getValue(), s, mAnswerSDP);
      mCallback.onFailed(RTCErrorCode.RongRTCCodeSessionNegotiateOfferError);
    }
  }
}
