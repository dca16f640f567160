package cn.rongcloud.rtc.api.stream;

import android.os.Handler;

import cn.rongcloud.rtc.core.EglBase;
import cn.rongcloud.rtc.core.SurfaceTextureHelper;
import cn.rongcloud.rtc.core.YuvConverter;
import cn.rongcloud.rtc.utils.FinLog;

/**
 * Texture thread for a custom video source: textures written to a video output stream are
 * wrapped with this helper's handler and YUV converter. Get it from the stream before writing
 * textures, and dispose it when done.
 */
public class RCRTCSurfaceTextureHelper {
    private static final String TAG = "RCRTCSurfaceTextureHelper";

    private final SurfaceTextureHelper surfaceTextureHelper;
    private final YuvConverter yuvConverter;

    private RCRTCSurfaceTextureHelper(SurfaceTextureHelper surfaceTextureHelper) {
        this.surfaceTextureHelper = surfaceTextureHelper;
        this.yuvConverter = new YuvConverter();
    }

    /**
     * @param threadName    name of the texture thread
     * @param sharedContext EGL context shared with the engine
     * @return the helper, or null if the texture thread could not be created
     */
    public static RCRTCSurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        SurfaceTextureHelper helper = SurfaceTextureHelper.create(threadName, sharedContext);
        if (helper == null) {
            FinLog.e(TAG, "create: SurfaceTextureHelper is null");
            return null;
        }
        return new RCRTCSurfaceTextureHelper(helper);
    }

    /**
     * Handler of the texture thread; texture frames are converted to I420 on it.
     */
    public Handler getHandler() {
        return surfaceTextureHelper.getHandler();
    }

    public YuvConverter getYuvConverter() {
        return yuvConverter;
    }

    /**
     * Stops the texture thread and frees the converter on it, the thread its conversions ran on.
     */
    public void dispose() {
        FinLog.d(TAG, "dispose");
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                yuvConverter.release();
            }
        });
        surfaceTextureHelper.dispose();
    }
}
