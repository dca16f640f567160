/*
 * Binds video tracks to RCRTCVideoView renderers, for the local user or remote users, and shares
 * one EglBase context across those renderers. A render call first reports the track and view to
 * ReportUtil on the caller's thread. It then posts setup to the UI handler, where the view is
 * marked local or remote, initialized with the shared context and an event sink, and handed with
 * the track to RongRTCPubSubClient. First-frame and EGL-creation failure events go to
 * CenterManager with the user id and tag. release() tears the context down, and the next
 * getBaseContext() call builds a fresh one.
 */
package cn.rongcloud.rtc.engine.view;

import cn.rongcloud.rtc.CenterManager;
import cn.rongcloud.rtc.api.stream.RCRTCVideoView;
import cn.rongcloud.rtc.core.EglBase;
import cn.rongcloud.rtc.core.RendererCommon;
import cn.rongcloud.rtc.core.VideoTrack;
import cn.rongcloud.rtc.stream.RongRTCPubSubClient;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.ReportUtil;

public class RongRTCVideoViewManager {

    private String TAG = "RongRTCVideoViewManager";
    static RongRTCVideoViewManager manager;
    public String localUserId = "local_id";

    /**
     * Double-checked lazy creation: the unlocked check skips the lock once the manager exists. The
     * check inside the lock stops two threads that both saw null from each building a manager with
     * its own EglBase.
     */
    public static RongRTCVideoViewManager getInstance() {

        if (manager == null) {
            synchronized (RongRTCVideoViewManager.class) {
                if (manager == null) {
                    manager = new RongRTCVideoViewManager();
                }
            }
        }
        return manager;
    }

    /**
     * One EGL context shared by the renderers this manager initializes; release() nulls this field
     * and baseContext together.
     */
    private EglBase eglBase;
    private EglBase.Context baseContext;

    /**
     * Private, so instances come only through getInstance(). The user id read from CenterManager
     * replaces the "local_id" default.
     */
    private RongRTCVideoViewManager() {
        eglBase = EglBase.create();
        baseContext = eglBase.getEglBaseContext();
        FinLog.v(TAG, "init RongRTCVideoViewManager: " + getClass());
        localUserId = CenterManager.getInstance().getUserId();
    }

    /**
     * 获取共享的 EglBase.Context，已释放时重新创建
     */
    public synchronized EglBase.Context getBaseContext() {
        // The context is null only after release(). Recreating it here lets views be set up again
        // after teardown, and the method being synchronized keeps concurrent callers from creating
        // two contexts.
        if (baseContext == null) {
            eglBase = EglBase.create();
            baseContext = eglBase.getEglBaseContext();
        }
        return baseContext;
    }

    public void renderLocalVideoView(final VideoTrack videoTrack, final RCRTCVideoView renderer, final String userId, final String tag) {
        // The report is made on the calling thread before the post, and only when both the track
        // and the view are present.
        if (videoTrack != null && renderer != null) {
            ReportUtil.appStatus(ReportUtil.TAG.setLocalRenderView, "trackId|viewIdentity", videoTrack.id(), renderer.hashCode());
        }

        // Setup runs later on the UI thread, so this method returns before the view is
        // initialized. The null check inside the Runnable turns a missing track or view into a
        // no-op.
        CenterManager.getInstance().getUiHandler().post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                if (videoTrack == null || renderer == null) {
                                                                    return;
                                                                }
                                                                // Marks the view as showing local video; the remote
                                                                // path sets false instead.
                                                                renderer.setIsLocal(true);
                                                                // Initializing with getBaseContext() puts each view
                                                                // on the shared EGL context and creates it again if
                                                                // it was released; the user id is passed along with
                                                                // the event sink.
                                                                renderer.init(getBaseContext(), new RendererCommon.RendererEvents() {
                                                                    @Override
                                                                    public void onFirstFrameRendered() {
                                                                        FinLog.i(TAG, "renderLocalVideoView onFirstFrameRendered userId = " + userId);
                                                                        // The user id and tag let CenterManager tell which
                                                                        // view drew its first frame.
                                                                        CenterManager.getInstance().onFirstFrameDraw(userId,tag);
                                                                    }

                                                                    @Override
                                                                    public void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation) {
                                                                        FinLog.d(TAG, "onFrameResolutionChanged() " + "videoWidth: " + videoWidth
                                                                                + " videoHeight: " + videoHeight
                                                                                + " rotation: " + rotation);
                                                                    }

                                                                    @Override
                                                                    public void onCreateEglFailed(Exception e) {
                                                                       // An EGL setup failure is not handled here; it is
                                                                       // passed to CenterManager with the user id and tag.
                                                                       CenterManager.getInstance().onCreateEglFailed(userId, tag, e);
                                                                    }
                                                                }, userId);
                                                                if (videoTrack != null && renderer != null && videoTrack != null && renderer != null) {
                                                                    // Runs after init, so the track is bound to a view
                                                                    // that already holds the shared context.
                                                                    RongRTCPubSubClient.getInstance().renderVideoTrack(videoTrack, renderer);
                                                                }
                                                            }
                                                        }
        );
    }


    /**
     * Same flow as renderLocalVideoView, except the view is marked remote, the report uses
     * setRemoteRenderView, and the inputs are logged before the null check.
     */
    public void renderRemoteVideoView(final VideoTrack videoTrack, final RCRTCVideoView renderer, final String userId, final String tag) {
        if (videoTrack != null && renderer != null) {
            ReportUtil.appStatus(ReportUtil.TAG.setRemoteRenderView, "trackId|viewIdentity", videoTrack.id(), renderer.hashCode());
        }

        CenterManager.getInstance().getUiHandler().post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                FinLog.v(TAG, "renderRemoteVideoView videoTrack: " + videoTrack + " renderer: " + renderer);
                                                                if (videoTrack == null || renderer == null) {
                                                                    return;
                                                                }
                                                                renderer.setIsLocal(false);
                                                                renderer.init(getBaseContext(), new RendererCommon.RendererEvents() {
                                                                    @Override
                                                                    public void onFirstFrameRendered() {
                                                                        FinLog.i(TAG, "renderRemoteVideoView onFirstFrameRendered userId = " + userId + " ,tag = " + tag);
                                                                        CenterManager.getInstance().onFirstFrameDraw(userId, tag);
                                                                    }

                                                                    @Override
                                                                    public void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation) {
                                                                        FinLog.i(TAG, "renderRemoteVideoView onFrameResolutionChanged() " + "videoWidth: " + videoWidth
                                                                                + " videoHeight: " + videoHeight
                                                                                + " rotation: " + rotation);
                                                                    }

                                                                    @Override
                                                                    public void onCreateEglFailed(Exception e) {
                                                                       CenterManager.getInstance().onCreateEglFailed(userId, tag, e);
                                                                    }
                                                                }, userId);
                                                                if (videoTrack != null && renderer != null) {
                                                                    RongRTCPubSubClient.getInstance().renderVideoTrack(videoTrack, renderer);
                                                                }
                                                            }
                                                        }
        );
    }

    /**
     * Detaches the context from the current thread before releasing it, then nulls both fields so
     * getBaseContext() rebuilds them. A second call does nothing because eglBase is already null.
     */
    public void release() {
        if (eglBase != null) {
            eglBase.detachCurrent();
            eglBase.release();
            baseContext = null;
            eglBase = null;
        }
    }

}
