/*
 * Publishes, unpublishes, subscribes and unsubscribes media streams over one shared RTC
 * connection, and subscribes to live streams. Each public asynchronous entry point wraps a
 * matching sync method in a PubSubTask that carries the caller's callback, and hands it to the
 * task queue through offerTask. A typical sync method first checks that the connection is usable.
 * It then adds or removes local tracks and negotiates SDP: it creates and sets a local offer,
 * sends it through SignalManager and sets the returned answer. Where needed it also sends resource
 * signaling, and it returns an AsyncResult. The connection, factory holder and task queue are
 * shared by every task. release() stops the queue, resets SignalManager and releases the
 * connection, then nulls the queue and connection fields, so later offers are ignored and later
 * sync calls fail the connection check.
 */
package cn.rongcloud.rtc.webrtc;

import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.report.RTCStatusReportManager;
import cn.rongcloud.rtc.api.stream.RCRTCLiveInfo;
import cn.rongcloud.rtc.base.AsyncResult;
import cn.rongcloud.rtc.base.RCRTCAVStreamType;
import cn.rongcloud.rtc.base.RCRTCRoomType;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.center.stream.RCRTCLiveInfoImpl;
import cn.rongcloud.rtc.center.stream.RCTinyVideoOutStream;
import cn.rongcloud.rtc.core.MediaStream;
import cn.rongcloud.rtc.core.MediaStreamTrack;
import cn.rongcloud.rtc.core.SessionDescription;
import cn.rongcloud.rtc.core.VideoTrack;
import cn.rongcloud.rtc.proxy.ReConnectTool;
import cn.rongcloud.rtc.proxy.message.messagebeans.ExchangeSDPDataResult;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;
import cn.rongcloud.rtc.signal.SignalManager;
import cn.rongcloud.rtc.stat.RongRtcStatMagr;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.RTCSDPTools;
import cn.rongcloud.rtc.utils.ResourceTools;
import cn.rongcloud.rtc.utils.RongRTCUtils;
import cn.rongcloud.rtc.webrtc.task.PubSubTask;
import cn.rongcloud.rtc.webrtc.task.PubSubTaskQueue;

import io.rong.imlib.model.RTCStatusDate;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RTCPubSubManager {
    private static final String TAG = "RTCPubSubManager";

    /**
     * Set to null by release(); each sync path checks it through isAllowPubSub before use and
     * returns RongRTCCodeRTCConnectionIsNull when it is null or unavailable.
     */
    private RTCConnectionHolder mRTCConnection;

    private String mUserId;

    private PeerConnectionFactoryHolder mFactoryManager;

    /**
     * Publish limit: before each stream is added, publishing is refused once the connection
     * already reports more published streams than this value.
     */
    private int mMaxStreamCount;
    /**
     * Owned by this manager and set to null in release(); offerTask and clearTask read it into a
     * local and do nothing once it is null.
     */
    private PubSubTaskQueue mTaskQueue;
    private RTCStatusReportManager mReportManager;

    /**
     * 发布/订阅管理器
     *
     * @param rtcConnection      连接管理器
     * @param userId             用户id
     * @param factoryManager     Peer管理器
     * @param maxStreamCount     最大流数
     * @param rtcStatusManager   状态报告管理器
     * @throws NullPointerException null Pointer Exception
     */
    protected RTCPubSubManager(RTCConnectionHolder rtcConnection,
                               String userId,
                               PeerConnectionFactoryHolder factoryManager,
                               int maxStreamCount,
                               RTCStatusReportManager rtcStatusManager) throws NullPointerException {
        mRTCConnection = rtcConnection;
        mUserId = userId;
        mFactoryManager = factoryManager;
        mMaxStreamCount = maxStreamCount;
        // Each manager gets its own queue, so tasks from different managers never share one.
        mTaskQueue = new PubSubTaskQueue();
        mReportManager = rtcStatusManager;
    }

    // ---------------------发布相关----------------

    /**
     * 发布流异步入口
     * @param allPublishStreams                  已发布的流
     * @param willPublishStreams                 将要发布的流
     * @param allSubscribeStreams                已订阅的流
     * @param params                             房间参数
     */
    public void publishStreams(final List<? extends IStreamResource> allPublishStreams,
                               final List<? extends IStreamResource> willPublishStreams,
                               final List<? extends IStreamResource> allSubscribeStreams,
                               final MediaCommonParams params){
        // Publishing through this entry never restarts ICE; syncPublishStreams is also public for
        // callers that need restartICE set to true.
        offerTask(new PubSubTask(params.callback) {
            @Override
            protected AsyncResult handleTask() {
                return syncPublishStreams(false, params, allPublishStreams, willPublishStreams, allSubscribeStreams);
            }
        });
    }

    /**
     * 同步发布流到服务器
     *
     * @param restartICE                         是否重启ICE
     * @param params                             房间参数
     * @param allPublishStreams                  已发布的流
     * @param willPublishStreams                 将要发布的流
     * @param allSubscribeStreams                已订阅的流
     */
    public AsyncResult<Pair<List<MediaResourceInfo>, RCRTCLiveInfo>> syncPublishStreams(
            boolean restartICE, MediaCommonParams params,
            List<? extends IStreamResource> allPublishStreams,
            List<? extends IStreamResource> willPublishStreams,
            List<? extends IStreamResource> allSubscribeStreams){

        // Checked before any stream is touched, so a released connection leaves the local streams
        // unchanged.
        if(!isAllowPubSub()) {
            return AsyncResult.create(RTCErrorCode.RongRTCCodeRTCConnectionIsNull).getResult();
        }

        // A null or empty list is rejected as a parameter error before any MediaStream is created
        // or added.
        if(isEmpty(willPublishStreams)){
            return AsyncResult.create(RTCErrorCode.RongRTCCodeParameterError).getResult();
        }
        // For each stream, the MediaStream is looked up or created by stream id, the track is
        // bound by the factory, and the stream is added to the connection before the track is
        // attached. Encryption and reporting are then set up for that track.
        for(IStreamResource streamResource : willPublishStreams){
            // The count is read again on each iteration, so it reflects streams added by earlier
            // iterations of this loop.
            if(mRTCConnection.getPublishedStreamSize()>mMaxStreamCount){
                return AsyncResult.create(RTCErrorCode.RongRTCCodePublishStreamsHasReachedMaxCount).getResult();
            }
            //正式准备发布
            MediaStream localMediaStream = getAndCreateLocalMediaStream(streamResource.getStreamId());
            mFactoryManager.bindingTrack(streamResource);
            // A failed add returns at once with ConnectionAddStreamFailed, before any SDP exchange
            // starts.
            if(!mRTCConnection.addStream(localMediaStream)){
                return AsyncResult.create(RTCErrorCode.ConnectionAddStreamFailed).getResult();
            }
            //添加发布逻辑
            if (streamResource instanceof ILocalVideoStreamResource && ((ILocalVideoStreamResource) streamResource).isPreserved()) {
                localMediaStream.addPreservedTrack((VideoTrack) streamResource.getTrack());
            } else {
                localMediaStream.addTrack(streamResource.getTrack());
            }
            // For an id that contains the tiny marker, the encryption id is the part before the
            // marker. For example, an id made of X followed by the marker and anything else binds
            // under X. An id without the marker is used unchanged.
            String mediaStreamId = localMediaStream.getId().contains(RCTinyVideoOutStream.TINY) ?
                    localMediaStream.getId().substring(0, localMediaStream.getId().indexOf(RCTinyVideoOutStream.TINY.toString())) : localMediaStream.getId();
            mRTCConnection.bindStreamEncryption(streamResource.getTrack(), mediaStreamId);
            // The report is keyed by user, stream id and track id; removeStreams later drops it by
            // track id alone.
            mReportManager.addReport(mUserId, localMediaStream.getId(), streamResource.getTrack().id());
        }

        //异步等待
        AsyncResult<ExchangeSDPDataResult> exchangeRemoteSDPResult =
                syncExchangeRemoteSDP(restartICE, allPublishStreams, allSubscribeStreams, params);

        // On failure, onPublishFailed strips the just-added tracks from their streams before the
        // error code is returned.
        if (exchangeRemoteSDPResult.isFailed()) {
            return onPublishFailed(params.roomId, exchangeRemoteSDPResult.getErrorCode(), willPublishStreams);
        } else {
            // 普通发布模式下，mcc 发布列表不能为空
            if (params.roomType != RCRTCRoomType.MEETING
                    && RongRTCUtils.isEmpty(exchangeRemoteSDPResult.getData().getMccPublishList())) {
                return onPublishFailed(params.roomId, RTCErrorCode.MCU_PUBLISH_LIST_IS_NULL, willPublishStreams);
            }
        }
        List<MediaResourceInfo> publishList = exchangeRemoteSDPResult.getData().getPublishList();

        FinLog.i(TAG, "publish-exchangeRemoteSDP success");
        // Resource signaling is sent only after SDP has succeeded; if it fails, the local tracks
        // are removed again even though SDP already included them.
        AsyncResult ret = syncSendIMSignal(params.roomId, allPublishStreams, willPublishStreams,
                publishList, exchangeRemoteSDPResult.getData().getMccPublishList());
        if (ret.isFailed()) {
            return onPublishFailed(params.roomId, ret.getErrorCode(), willPublishStreams);
        }
        // Publish statistics are reported only after both the SDP exchange and the signaling have
        // succeeded.
        RongRtcStatMagr.instance.reportPublish(true, willPublishStreams);
        return getExchangeSDPDataResult(params.roomId, params.roomType, exchangeRemoteSDPResult, publishList);
    }

    /**
     * 获取最终结果
     *
     * @param roomId         房间ID
     * @param roomType       房间类型
     * @param publishResult  发布结果
     * @param publishList    发布列表
     * @return 异步回调
     */
    private AsyncResult<Pair<List<MediaResourceInfo>, RCRTCLiveInfo>> getExchangeSDPDataResult(String roomId,
                                                                                               RCRTCRoomType roomType,
                                                                                               AsyncResult<ExchangeSDPDataResult> publishResult,
                                                                                               List<MediaResourceInfo> publishList) {
        // For MEETING rooms the live info in the pair is null; for other rooms it is built from
        // the server's liveInfo JSON or the call fails.
        AsyncResult.TemporaryResult<Pair<List<MediaResourceInfo>, RCRTCLiveInfo>> temporaryResult =
                AsyncResult.create();
        if (roomType != RCRTCRoomType.MEETING) {
            JSONObject liveInfo = publishResult.getData().getLiveInfo();
            if (liveInfo != null) {
                try {
                    // A missing liveUrl key gives null, while a missing configUrl gives an empty
                    // string through optString.
                    String liveUrl = liveInfo.has("liveUrl") ? liveInfo.getString("liveUrl") : null;
                    RCRTCLiveInfoImpl rcLiveInfo = new RCRTCLiveInfoImpl(roomId, liveUrl, mUserId, liveInfo.optString("configUrl"));
                    temporaryResult.setAndNotify(Pair.create(publishList, rcLiveInfo));
                } catch (Exception e) {
                    FinLog.e(TAG, e.getMessage());
                    // Any exception while reading the JSON or building the live info turns the
                    // whole publish result into JsonParseError.
                    temporaryResult.setAndNotify(RTCErrorCode.JsonParseError);
                }
            } else {
                // For non-meeting rooms a missing liveInfo fails the call with LiveInfoIsNull,
                // even though SDP and signaling already succeeded.
                temporaryResult.setAndNotify(RTCErrorCode.LiveInfoIsNull);
            }
        } else {
            // 会议模式下不支持直播
            temporaryResult.setAndNotify(Pair.create(publishList, null));
        }
        return temporaryResult.getResult();
    }
    /**
     * 发送IM信令
     *
     * @param roomId             房间ID
     * @param allPublishStreams  已发布的流
     * @param willPublishStreams 将要发布的流
     * @param publishList        发布列表
     * @param mccPublishList     mcc 发布列表
     */

    private AsyncResult syncSendIMSignal(String roomId,
                                         List<? extends IStreamResource> allPublishStreams,
                                         List<? extends IStreamResource> willPublishStreams,
                                         List<MediaResourceInfo> publishList,
                                         List<MediaResourceInfo> mccPublishList) {

        //更新资源
        ResourceTools.RepublishInfo unpubJSON = ResourceTools.getUnpubJSON(publishList, allPublishStreams);

        // The full server publish list becomes the "uris" snapshot value; a null list serializes
        // as "[]".
        String uris = mediaResourceInfoListToJson(publishList);

        // Holds only the server entries that belong to the streams being published now, plus any
        // entries the server wants republished.
        List<MediaResourceInfo> publishStreamList = new ArrayList<>(); //资源发布列表
        //从发布列表中找出将要发布的流对应的资源
        if (!isEmpty(willPublishStreams)) {
            // Each stream takes the first server entry with the same media type and tag, so it
            // adds at most one entry. A stream with no match adds nothing.
            for(IStreamResource resource : willPublishStreams) {
                for(MediaResourceInfo info : publishList) {
                    if(resource.getMediaType() == info.getType()
                            && TextUtils.equals(resource.getTag(), info.getTag())) {
                        publishStreamList.add(info);
                        break;
                    }
                }
            }
        }

        // The snapshot holds two values, the full publish list under "uris" and the MCC list under
        // "mcu_uris"; the MCC list also becomes "[]" when null.
        RTCStatusDate[] eventSnapshotParams = {
                ResourceTools.getStatusDate("uris", uris),
                ResourceTools.getStatusDate("mcu_uris",
                        mediaResourceInfoListToJson(mccPublishList))
        };
        FinLog.d(TAG, "syncSendIMSignal: uris=" + eventSnapshotParams[0].getValue()
                + " , mcu_uris=" + eventSnapshotParams[1].getValue());
        RTCStatusDate[] eventsAfterExchangeParams;
        // With stale resources present, two events are sent in order: first unpublish the stale
        // ones, then publish the new entries with the republish entries appended.
        if (unpubJSON != null) {
            FinLog.e(TAG, "publishResource()->needUnpub:" + unpubJSON.getUnpub_JSON());
            // 存在需要取消发布的资源，先取消发布再发布
            eventsAfterExchangeParams = new RTCStatusDate[2];
            eventsAfterExchangeParams[0] = ResourceTools.getStatusDate("RCRTC:UnpublishResource",
                    unpubJSON.getUnpub_JSON());
            if (unpubJSON.getRepubList().size() > 0) {
                publishStreamList.addAll(unpubJSON.getRepubList());
            }
            eventsAfterExchangeParams[1] = ResourceTools.getStatusDate("RCRTC:PublishResource",
                    ResourceTools.getURIS(publishStreamList, true, ""));
        } else {
            eventsAfterExchangeParams = new RTCStatusDate[1];
            // 直接发布
            eventsAfterExchangeParams[0] = ResourceTools.getStatusDate("RCRTC:PublishResource",
                    ResourceTools.getURIS(publishStreamList, true, ""));
        }

        // The snapshot is stored under "RCRTC:TotalContentResources" together with the ordered
        // events, and the signaling result becomes this method's result.
        return SignalManager.getInstance().syncRTCSetUserResource(roomId,
                eventSnapshotParams, "RCRTC:TotalContentResources",
                eventsAfterExchangeParams);
    }

    /**
     * Reconnection always renegotiates with an ICE restart; forceSendSignal is passed on to
     * ReConnectTool to decide whether resource messages are resent.
     */
    public void reConnected(final boolean forceSendSignal,
                            final List<? extends IStreamResource> localStreams,
                            final List<? extends IStreamResource> remoteStreams,
                            final MediaCommonParams<Pair<List<MediaResourceInfo>,RCRTCLiveInfo>> params){
        offerTask(new PubSubTask(params.callback) {
            @Override
            protected AsyncResult handleTask() {
                return syncReConnected(forceSendSignal, localStreams, remoteStreams, params);
            }
        });
    }

    /**
     * 断线重连重连
     *
     * @param forceSendSignal 是否强制发送信令
     * @param localStreams    已发布的流
     * @param remoteStreams   已订阅的流
     * @param params          房间参数
     */
    private AsyncResult<Pair<List<MediaResourceInfo>, RCRTCLiveInfo>> syncReConnected(boolean forceSendSignal, List<? extends IStreamResource> localStreams,
                                                                                      List<? extends IStreamResource> remoteStreams,
                                                                                      MediaCommonParams params){

        // ICE restart is forced here because the network path changed; the current local and
        // remote stream lists are renegotiated unchanged.
        AsyncResult<ExchangeSDPDataResult> publishResult = syncExchangeRemoteSDP(true, localStreams, remoteStreams, params);
        if (publishResult.isFailed()) {
            return AsyncResult.convert(publishResult);
        }
        List<MediaResourceInfo> publishList = publishResult.getData().getPublishList();
        // Only the resource message is sent here, not the unpublish/republish events built by
        // syncSendIMSignal.
        AsyncResult ret = ReConnectTool.sendSourceMessage(params.roomId, forceSendSignal, publishList, localStreams);
        if (ret.isFailed()) {
            return AsyncResult.convert(ret);
        }
        return getExchangeSDPDataResult(params.roomId, params.roomType, publishResult, publishList);
    }

    /**
     * Renegotiates the current publish and subscribe sets without changing any local stream, for
     * example to restart ICE when restartICE is true.
     */
    public void exchangeRemoteSDP(final boolean restartICE,
                                  final List<? extends IStreamResource> allPublishStreams,
                                  final List<? extends IStreamResource> allSubscribeStreams,
                                  final MediaCommonParams<ExchangeSDPDataResult> params){
        offerTask(new PubSubTask(params.callback) {
            @Override
            protected AsyncResult handleTask() {
                return syncExchangeRemoteSDP(restartICE, allPublishStreams, allSubscribeStreams, params);
            }
        });
    }

    /**
     * 交换SDP
     *
     * @param restartICE         是否重启ICE
     * @param allPublishStreams  已发布的流
     * @param allSubscribeStreams       已订阅的流
     * @param params             房间参数
     */
    private AsyncResult<ExchangeSDPDataResult> syncExchangeRemoteSDP(boolean restartICE,
                                                                     List<? extends IStreamResource> allPublishStreams,
                                                                     List<? extends IStreamResource> allSubscribeStreams,
                                                                     MediaCommonParams params){

        // Later steps in this method use this reference, so release() nulling the field
        // mid-negotiation does not null the connection used here.
        RTCConnectionHolder rtcConnection = this.mRTCConnection;
        if(!isAllowPubSub()){
            return AsyncResult.create(RTCErrorCode.RongRTCCodeRTCConnectionIsNull).getResult();
        }
        // One bitrate value from the publish streams caps both the local offer and the remote
        // description set below.
        int maxBitrate = RTCSDPTools.getTotalMaxBitRate(allPublishStreams);
        //创建
        AsyncResult<SessionDescription> createResult =
                rtcConnection.syncCreateAndSetOffer(params.roomId, restartICE, maxBitrate);
        if (createResult.isFailed()) {
            return AsyncResult.convert(createResult);
        }
        //信令
        AsyncResult<ExchangeSDPDataResult> sendSDPOfferResult =
                SignalManager.getInstance().syncSendSDPOffer(params.roomId, createResult.getData(),
                        params.clientSessionId, allPublishStreams, allSubscribeStreams,
                        params.roomType, params.autoMixJSONInfo, params.role);
        if (sendSDPOfferResult.isFailed()) {
            return AsyncResult.convert(sendSDPOfferResult);
        }
        // Checked again after the signaling round trip, because the connection may have been
        // released or become unavailable while waiting.
        if(!isAllowPubSub()){
            return AsyncResult.create(RTCErrorCode.RongRTCCodeRTCConnectionIsNull).getResult();
        }
        //设置返回的SDP，网络交换结束
        AsyncResult setRemoteDescriptionResult = rtcConnection.syncSetRemoteDescription(sendSDPOfferResult.getData().getSdp(),
                maxBitrate,
                RTCSDPTools.getTotalMinBitRate(allPublishStreams),
                RTCSDPTools.getTinyMinBitrate(allPublishStreams),
                RTCSDPTools.getTinyMaxBitrate(allPublishStreams)
        );
        if (setRemoteDescriptionResult.isFailed()) {
            return AsyncResult.convert(setRemoteDescriptionResult);
        }
        List<MediaResourceInfo> publishList = sendSDPOfferResult.getData().getPublishList();

        // Copies each local stream's resource state onto the first server entry with the same tag
        // and media type. Entries are changed in place, so the state is also in the converted
        // result returned below.
        for(IStreamResource resource : allPublishStreams){
            for(MediaResourceInfo info : publishList) {
                if(TextUtils.equals(info.getTag(), resource.getTag())
                        && info.getType() == resource.getMediaType()) {
                    info.setRCRTCResourceState(resource.getResourceState());
                    break;
                }
            }
        }
        return AsyncResult.convert(sendSDPOfferResult);
    }
    /**
     * 发布失败时移除已添加的流
     *
     * @param roomId           房间ID
     * @param errorCode        错误码
     * @param publishedStreams 将要发布的流
     */

    private AsyncResult onPublishFailed(String roomId,
                                        RTCErrorCode errorCode,
                                        List<? extends IStreamResource> publishedStreams){
        // The streams are cleaned up only while the connection is still usable; the given error
        // code is returned either way.
        if(isAllowPubSub()) {
            removeStreams(publishedStreams, mRTCConnection);
        }
        return AsyncResult.create(errorCode).getResult();
    }

    /**
     * 从连接中移除流的轨道，流中没有轨道时移除并释放该流
     *
     * @param streams       需要移除的流
     * @param rtcConnection 连接管理器
     */
    private void removeStreams(List<? extends IStreamResource> streams, RTCConnectionHolder rtcConnection){
        // A stream id with no MediaStream on the connection is skipped. A null track skips the
        // report and track removal, but the empty-stream check still runs.
        for (IStreamResource resource : streams) {
            MediaStream mediaStream = rtcConnection.getMediaStream(resource.getStreamId());
            MediaStreamTrack track = resource.getTrack();
            if (mediaStream != null) {
                if (track != null) {
                    mReportManager.removeReport(track.id());
                    mediaStream.removeTrack(track);
                }
                // A stream shared by several tracks stays on the connection until its last track
                // is removed, and is then removed and disposed.
                if (mediaStream.getAllTrackSize() == 0) {
                    rtcConnection.removeStream(mediaStream);
                    mediaStream.dispose();
                }
            }
        }
    }

    // ---------------------取消发布相关---------------

    /**
     * 不发布指定流的异步入口
     * @param allPublishStreams  已发布的流
     * @param allSubscribeStreams       已订阅的流
     * @param unPublishedStreams 需要停止发布的流
     * @param params             房间信息
     */
    public void unpublishedStreams(final List<? extends IStreamResource> allPublishStreams,
                                   final List<? extends IStreamResource> allSubscribeStreams,
                                   final List<? extends IStreamResource> unPublishedStreams,
                                   final MediaCommonParams<List<MediaResourceInfo>> params){
        // The callback receives the server's publish list after the streams are unpublished.
        offerTask(new PubSubTask(params.callback) {
            @Override
            protected AsyncResult handleTask() {
                return syncUnpublishedStreams(allPublishStreams, allSubscribeStreams, unPublishedStreams, params);
            }
        });
    }

    /**
     * 停止发布流
     *
     * @param allPublishStreams  已发布的流
     * @param allSubscribeStreams       已订阅的流
     * @param unPublishedStreams 需要停止发布的流
     * @param params             房间信息
     */
    private AsyncResult<List<MediaResourceInfo>> syncUnpublishedStreams(List<? extends IStreamResource> allPublishStreams,
                                                                        List<? extends IStreamResource> allSubscribeStreams,
                                                                        List<? extends IStreamResource> unPublishedStreams,
                                                                        MediaCommonParams<List<MediaResourceInfo>> params){
        Log.i(TAG, "syncUnpublishedStreams");
        if (!isAllowPubSub()) {
            return AsyncResult.create(RTCErrorCode.RongRTCCodeRTCConnectionIsNull).getResult();
        }
        // Tracks are removed before negotiating, so the new offer no longer carries the streams
        // being unpublished.
        removeStreams(unPublishedStreams, mRTCConnection);

        //其他参数不变，同步SDP
        AsyncResult<ExchangeSDPDataResult> exchangeRemoteSDPResult = syncExchangeRemoteSDP(
                false, allPublishStreams, allSubscribeStreams, params);
        if(exchangeRemoteSDPResult.isFailed()){
            //sdp协商失败
            return AsyncResult.convert(exchangeRemoteSDPResult);
        }
        List<MediaResourceInfo> publishList = exchangeRemoteSDPResult.getData().getPublishList();

        String publish = mediaResourceInfoListToJson(publishList);
        FinLog.d(TAG, "publish = " + publish);
        // A non-null result means the server list has stale entries to unpublish or entries to
        // republish compared with the local publish set.
        ResourceTools.RepublishInfo unpubJSON = ResourceTools.getUnpubJSON(publishList, allPublishStreams);
        // Unlike publishing, the snapshot holds only the "uris" list, with no MCU list.
        RTCStatusDate[] eventSnapshotParams = {ResourceTools.getStatusDate("uris", publish)};
        final RTCStatusDate[] eventsAfterExchangeParams;
        // Each stream being unpublished becomes one MediaResourceInfo, whether or not the server
        // list contains it.
        List<MediaResourceInfo> unpubList = new ArrayList<>();
        for (IStreamResource info : unPublishedStreams) {
            unpubList.add(new MediaResourceInfo(info));
        }
        // Stale entries from the server join the unpublish event, and the republish entries go
        // into a second publish event. Without them, one unpublish event is sent.
        if (unpubJSON != null) {
            eventsAfterExchangeParams = new RTCStatusDate[2];
            // When the server also reports stale resources, they are added to the unpublish list.
            // The publish event below carries the resources to be republished.
            unpubList.addAll(unpubJSON.getNeedUnpublist());
            eventsAfterExchangeParams[0] = ResourceTools.getStatusDate("RCRTC:UnpublishResource",
                    ResourceTools.getURIS(unpubList, true, ""));
            eventsAfterExchangeParams[1] = ResourceTools.getStatusDate("RCRTC:PublishResource",
                    ResourceTools.getURIS(unpubJSON.getRepubList(), true, ""));
        } else {
            eventsAfterExchangeParams = new RTCStatusDate[1];
            // 直接取消发布
            eventsAfterExchangeParams[0] = ResourceTools.getStatusDate("RCRTC:UnpublishResource",
                    ResourceTools.getURIS(unpubList, true, ""));
        }

        AsyncResult setUserResourceResult = SignalManager.getInstance().syncRTCSetUserResource(
                params.roomId, eventSnapshotParams, "RCRTC:TotalContentResources",
                eventsAfterExchangeParams);

        // A signaling failure is returned as is; the tracks removed above are not put back.
        if (setUserResourceResult.isFailed()) {
            return setUserResourceResult;
        }
        // Statistics are reported only after signaling succeeds; the result is the server publish
        // list from the SDP exchange.
        RongRtcStatMagr.instance.reportPublish(false, unPublishedStreams);
        return AsyncResult.create(publishList).getResult();
    }

    /**
     * 获取媒体流，不存在时自动(同时)创建
     *
     * @param streamId 流ID
     * @return 媒体流
     */
    private MediaStream getAndCreateLocalMediaStream(String streamId){
        //判断是否已存在相同的流
        MediaStream localMediaStream = mRTCConnection.getMediaStream(streamId);
        // Reusing the existing stream lets several tracks with the same stream id, such as audio
        // and video, share one MediaStream.
        if (localMediaStream != null) {
            return localMediaStream;
        }
        // A newly created stream is not on the connection yet; the publish loop adds it through
        // addStream.
        return mFactoryManager.createLocalMediaStream(streamId);
    }

    /**
     * 将资源信息列表转换为JSON数组字符串
     *
     * @param streamInfos 资源信息列表
     * @return JSON数组
     */
    private String mediaResourceInfoListToJson(List<MediaResourceInfo> streamInfos){
        // A null list and an empty list both give "[]"; otherwise each entry's JSON object becomes
        // one array element, in list order.
        String publishJSON = "[]";
        if (streamInfos != null) {
            JSONArray resourceArray = new JSONArray();
            for (MediaResourceInfo out : streamInfos) {
                resourceArray.put(out.getJsonObject());
            }
            publishJSON = resourceArray.toString();
        }
        return publishJSON;
    }

    /**
     * 订阅流异步入口
     * @param allPublishedStreams         已发布的所有的流
     * @param willSubscribeStreams       要订阅的资源
     * @param params           房间参数
     */
    public void subscribeStreams(final List<? extends IStreamResource> allPublishedStreams,
                                 final List<? extends IStreamResource> willSubscribeStreams,
                                 final MediaCommonParams params){
        // The callback receives the subscribeRemoteSDP result, which never forces a fresh offer
        // from this entry.
        offerTask(new PubSubTask(params.callback) {
            @Override
            protected AsyncResult handleTask() {
                return syncSubscribeStreams(allPublishedStreams, willSubscribeStreams, params);
            }
        });
    }

    /**
     * 订阅流
     * @param allPublishedStreams  所有已发布的信息源
     * @param subscribeStreams       要订阅的信息源
     * @param params           房间参数
     * @return 订阅结果
     */
    private AsyncResult syncSubscribeStreams(List<? extends IStreamResource> allPublishedStreams,
                                             List<? extends IStreamResource> subscribeStreams,
                                             MediaCommonParams params){
        // The start time is used only to log how long a successful subscribe took.
        long beginTime = System.currentTimeMillis();
        FinLog.d(TAG, "subscribeResources() run");
        if(!isAllowPubSub()) {
            return AsyncResult.create(RTCErrorCode.RongRTCCodeRTCConnectionIsNull).getResult();
        }
        // needExchangeSDP is false, so a full offer exchange happens only if no offer was ever
        // created on this connection.
        AsyncResult ret = subscribeRemoteSDP(allPublishedStreams, subscribeStreams, false, params);
        if(ret.isFailed()){
            FinLog.e(TAG, "subscribeResources onFailed()"
                    + " errorCode: " + ret.getErrorCode());
        }else{
            FinLog.d(TAG, "subscribeResources onSuccess()"
                    + " costTime = " + (System.currentTimeMillis() - beginTime));
        }
        return ret;
    }

    /**
     * 订阅远端的流
     *
     * @param allPublishedStreams 当前已发布的流
     * @param subscribeList 订阅列表
     * @param needExchangeSDP 是否需要交换sdp
     * @param params 请求参数
     */
    public AsyncResult subscribeRemoteSDP(List<? extends IStreamResource> allPublishedStreams,
                                          List<? extends IStreamResource> subscribeList,
                                          boolean needExchangeSDP,
                                          MediaCommonParams params){
        //订阅
        FinLog.i(TAG, "subscribeRemoteSDP . needExchangeSDP :" + needExchangeSDP);
        // A full offer/answer exchange runs when asked for or when no offer was ever created; in
        // that case subscribeList is sent as the subscribe set. Otherwise the server supplies the
        // SDP and a local answer is created.
        if(needExchangeSDP){
            return syncExchangeRemoteSDP(false, allPublishedStreams, subscribeList, params);
        }else if(!mRTCConnection.everOfferIsCreated()) {
            return syncExchangeRemoteSDP(false, allPublishedStreams, subscribeList, params);
        }

        // The server returns an SDP for the requested subscriptions, and it is then applied as the
        // remote description.
        AsyncResult<SessionDescription> subscribeSDPResult = SignalManager.getInstance()
                    .syncSubscribeSDP(params.roomId, params.roomType,
                                      params.clientSessionId, subscribeList, allPublishedStreams);
        if (subscribeSDPResult.isFailed()) {
            FinLog.e(TAG, "subscribeSDP error: " + subscribeSDPResult.getErrorCode());
            return subscribeSDPResult;
        }
        // Checked again after the signaling round trip in case the connection was released
        // meanwhile.
        if(!isAllowPubSub()) {
            return AsyncResult.create(RTCErrorCode.RongRTCCodeRTCConnectionIsNull).getResult();
        }
        FinLog.i(TAG,"subscribeRemoteSDP subscribeSDP onSuccess");
        // The tiny stream bitrate bounds come from the published streams and are passed with the
        // totals when the remote description is set.
        int previousMaxBitrate = RTCSDPTools.getTinyMaxBitrate(allPublishedStreams);
        int previousMinBitrate = RTCSDPTools.getTinyMinBitrate(allPublishedStreams);
        AsyncResult setRemoteDescriptionResult = mRTCConnection.syncSetRemoteDescription(subscribeSDPResult.getData(),
                RTCSDPTools.getTotalMaxBitRate(allPublishedStreams),
                RTCSDPTools.getTotalMinBitRate(allPublishedStreams),
                previousMinBitrate,
                previousMaxBitrate
        );
        if (setRemoteDescriptionResult.isFailed()) {
            FinLog.e(TAG, "setRemoteDescription error: " + setRemoteDescriptionResult.getErrorCode());
            return setRemoteDescriptionResult;
        }
        FinLog.i(TAG,"subscribeRemoteSDP subscribeSDP onRemoteSdpSetSuccess");
        // The answer created here is the final result; a success means the subscribe SDP has been
        // applied and answered.
        return mRTCConnection.syncCreateAnswer(params.roomId);
    }


    /**
     * 停止订阅流
     * @param allPublishedStreams        所有已发布流资源
     * @param allSubscribeStreams        所有已订阅流资源
     * @param unSubScribeStreams      要停止订阅的流资源
     * @param needExchangeSDP         true重新协商SDP，连接时使用
     * @param params                  房间参数
     */
    public void unsubscribeStreams(final List<? extends IStreamResource> allPublishedStreams,
                                   final List<? extends IStreamResource> allSubscribeStreams,
                                   final List<? extends IStreamResource> unSubScribeStreams,
                                   final boolean needExchangeSDP,
                                   final MediaCommonParams params){
        // needExchangeSDP set to true forces a full offer exchange instead of the server-supplied
        // SDP path.
        offerTask(new PubSubTask(params.callback) {
            @Override
            protected AsyncResult handleTask() {
                return syncUnsubscribeResources(allPublishedStreams, allSubscribeStreams,
                        unSubScribeStreams, needExchangeSDP, params);
            }
        });
    }

    /**
     * 停止订阅远端资源异步回调
     * @param allPublishedStreams        所有已发布流资源
     * @param allSubscribeStreams        所有已订阅流资源
     * @param unSubScribeStreams      要停止订阅的流资源
     * @param needExchangeSDP         true重新协商SDP，连接时使用
     * @param params                  房间参数
     */
    public AsyncResult syncUnsubscribeResources(List<? extends IStreamResource> allPublishedStreams,
                                                List<? extends IStreamResource> allSubscribeStreams,
                                                final List<? extends IStreamResource> unSubScribeStreams,
                                                boolean needExchangeSDP,
                                                MediaCommonParams params) {
        FinLog.i(TAG, "syncUnsubscribeResources run()");
        if (!isAllowPubSub()) {
            FinLog.e(TAG, "PeerConnection Is Released");
            return AsyncResult.create(RTCErrorCode.RongRTCCodeRTCConnectionIsNull).getResult();
        }
        //订阅
        AsyncResult<SessionDescription> ret = subscribeRemoteSDP(allPublishedStreams, allSubscribeStreams,
                needExchangeSDP, params);
        if(ret.isFailed()){
            //交换SDP失败
            return ret;
        }
        //完成
        RongRtcStatMagr.instance.reportUnSubscribe(unSubScribeStreams);
        return ret;

    }


    /**
     * 订阅LiveCDN直播，先发送offer，获取answer后设置为远端SDP
     * @param  allSubScribeStreams 已订阅的流
     * @param  serverSessionId 同服务器协商之后返回的sessionId
     * @param  audioVideoType  音频和视频拉流类型 {@link RCRTCAVStreamType}
     * @param  callback 操作结果回调
     */
    public void subscribeLiveStream(final List<? extends IStreamResource> allSubScribeStreams,
                                    final String serverSessionId,
                                    final RCRTCAVStreamType audioVideoType,
                                    final IRCRTCResultCallback callback) {
        // The URL is always null in this overload; the subscribed streams and server session id
        // identify the live source instead.
        String url = null;
        offerTask(new PubSubTask(callback) {
            @Override
            protected AsyncResult handleTask() {
                return syncSubscribeLiveStream(url, audioVideoType, allSubScribeStreams, serverSessionId);
            }
        });
    }

    public void subscribeLiveStream(final String url,
                                    final RCRTCAVStreamType audioVideoType,
                                    final IRCRTCResultCallback callback){
        offerTask(new PubSubTask(callback) {
            @Override
            protected AsyncResult handleTask() {
                // The URL overload passes null for both the subscribed streams and the server
                // session id.
                return syncSubscribeLiveStream(url, audioVideoType, null, null);
            }
        });
    }

    /**
     * 订阅第三方直播资源
     * @param liveUrl 直播链接
     * @param audioVideoType 直播资源类型
     * @param allSubScribeStreams 已订阅的流
     * @param serverSessionId 同服务器协商之后返回的sessionId
     */
    public AsyncResult syncSubscribeLiveStream(String liveUrl, RCRTCAVStreamType audioVideoType,
                                               List<? extends IStreamResource> allSubScribeStreams,
                                               String serverSessionId) {
        // The start time is used only for the success log line.
        long beginTime = System.currentTimeMillis();
        FinLog.i(TAG, "subscribeLiveResources() run -- " + liveUrl);
        if (!isAllowPubSub()) {
            FinLog.i(TAG, "subscribeLiveResources() run -- onFailed RongRTCCodeRTCConnectionIsNull");
            return AsyncResult.create(RTCErrorCode.RongRTCCodeRTCConnectionIsNull).getResult();
        }
        //创建
        AsyncResult<SessionDescription> createResult = mRTCConnection.syncCreateAndSetOffer("", false, 0);
        if (createResult.isFailed()) {
            return createResult;
        }
        FinLog.d(TAG, "subscribeLiveSDP onLocalSdpSetSuccess ");
        //信令
        AsyncResult<SessionDescription> sendSDPOfferResult = SignalManager.getInstance().syncSubscribeLive(createResult.getData(),
                liveUrl, audioVideoType, allSubScribeStreams, serverSessionId);
        if (sendSDPOfferResult.isFailed()) {
            return sendSDPOfferResult;
        }
        //设置返回的SDP，网络交换结束
        AsyncResult setRemoteDescriptionResult = mRTCConnection.syncSetRemoteDescription(sendSDPOfferResult.getData(), 0,0,0,0);
        if (setRemoteDescriptionResult.isFailed()) {
            return setRemoteDescriptionResult;
        }
        FinLog.i(TAG, "subscribeLiveSDP onSuccess()"
                + " costTime = " + (System.currentTimeMillis() - beginTime));
        // Success returns the set-remote-description result; no answer is created on this path.
        return setRemoteDescriptionResult;

    }

    /**
     * 视频的分辨率变化，需要尽快让远端收到通知
     * @param allPublishStreams   已发布流资源
     * @param allSubscribeStreams 已订阅流资源
     * @param params              房间参数
     */
    public void exchangeVideoSize(final List<? extends IStreamResource> allPublishStreams,
                                  final List<IStreamResource> allSubscribeStreams,
                                  final MediaCommonParams params) {
        // The SDP is renegotiated first, and the resolution change is signaled only if that
        // succeeds.
        offerTask(new PubSubTask(params.callback) {
            @Override
            protected AsyncResult handleTask() {
                return syncExchangeVideoSize(allPublishStreams, allSubscribeStreams, params);
            }
        });
    }

    /**
     * 资源分辨率动态修改
     *
     * @param allPublishStreams         allPublishStreams 已发布流资源
     * @param allSubscribeStreams       allSubscribeStreams 已订阅流资源
     * @param params                 params 房间参数
     */
    private AsyncResult syncExchangeVideoSize(List<? extends IStreamResource> allPublishStreams,
                                          List<IStreamResource> allSubscribeStreams,
                                          MediaCommonParams params) {
        // Renegotiation keeps both stream lists unchanged, so the new SDP reflects the changed
        // video size of the published streams.
        AsyncResult<ExchangeSDPDataResult> exchangeRemoteSDPResult = syncExchangeRemoteSDP(false, allPublishStreams,
                allSubscribeStreams, params);
        if (exchangeRemoteSDPResult.isFailed()) {
            return exchangeRemoteSDPResult;
        }
        //signal
        return SignalManager.getInstance().syncResolutionChanged(params.roomId, params.roomType, params.clientSessionId,
                allPublishStreams);
    }

    // -------------------工具方法-----------------------

    private boolean isAllowPubSub(){
        // The field is read once into a local so the null check and the availability call see the
        // same object.
        RTCConnectionHolder rtcConnection = this.mRTCConnection;
        // Usable only when the connection exists, reports itself available and the factory holder
        // is set.
        return rtcConnection != null
                && rtcConnection.isAvailable()
                && mFactoryManager != null;
    }

    /**
     * A null list counts as empty, so callers need no separate null check.
     */
    private boolean isEmpty(List list){
        return list == null || list.isEmpty();
    }

    public void offerTask(PubSubTask task){
        // Read into a local because release() may set the field to null; after that, tasks are
        // silently dropped.
        PubSubTaskQueue taskQueue = this.mTaskQueue;
        if(taskQueue != null) {
            taskQueue.offerTask(task);
        }
    }

    /**
     * Clears queued tasks without stopping the queue or touching the connection.
     */
    public void clearTask(){
        PubSubTaskQueue taskQueue = this.mTaskQueue;
        if(taskQueue != null) {
            taskQueue.clearTask();
        }
    }

    /**
     * Order matters: the queue is stopped and dropped before the connection is released, so no
     * later task can reach the connection through this manager.
     */
    public void release() {

        //要停止所有正在执行的请求
        mTaskQueue.stop(new Runnable() {
            @Override
            public void run() {
                //重置信令管理
                SignalManager.getInstance().reset();
            }
        });

        // Nulling the queue makes later offerTask and clearTask calls do nothing.
        mTaskQueue = null;

        //释放连接
        mRTCConnection.release();
        // After this, isAllowPubSub returns false, so any sync method still called fails with
        // RongRTCCodeRTCConnectionIsNull.
        mRTCConnection = null;
    }
}
