package cn.rongcloud.rtc.custom;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;

import cn.rongcloud.rtc.utils.FinLog;

/**
 * Base of the video file decoders: they decode the first video track of a file and hand each
 * frame as NV21 bytes to the frame listener. create() picks the implementation for the running
 * Android version.
 */
public abstract class MediaVideoDecoder extends MediaDecoder {
    private static final String TAG = "MediaVideoDecoder";

    protected OnFrameAvailableListener mOnFrameAvailableListener;

    /**
     * The asynchronous MediaCodec decoder from Lollipop on, the synchronous one before.
     */
    public static MediaVideoDecoder create() {
        // MediaCodec's asynchronous callback mode is available from API 21 (Lollipop) on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new MediaVideoDecoder21();
        }
        return new MediaVideoDecoder16();
    }

    /**
     * Set before start().
     */
    public void setFrameListener(OnFrameAvailableListener listener) {
        this.mOnFrameAvailableListener = listener;
    }

    /**
     * Selects the first track whose MIME type contains "video/" in the extractor.
     *
     * @return its index, or -1 if there is none
     */
    protected int selectVideoTrack(MediaExtractor extractor) {
        int numTracks = extractor.getTrackCount();
        FinLog.i(TAG, "selectVideoTrack: " + numTracks);
        // Only the first match is used; any later video track stays unselected. The MIME type only
        // has to contain "video/", not start with it.
        for (int i = 0; i < numTracks; i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.contains("video/")) {
                // The track is selected on the extractor here, so the caller reads samples of this
                // track only.
                extractor.selectTrack(i);
                return i;
            }
        }
        return -1;
    }
}
