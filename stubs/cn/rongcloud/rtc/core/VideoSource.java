/*
 * Stand-in for the media engine (WebRTC-style, native in the product): a video source.
 * Real: its CapturerObserver hands every captured frame to the sinks of each (enabled) track made
 * from this source. adaptOutputFormat is recorded; frames are not scaled or dropped.
 */
package cn.rongcloud.rtc.core;

import cn.rongcloud.rtc.utils.FinLog;

import java.util.concurrent.CopyOnWriteArrayList;

public class VideoSource {

    private static final String TAG = "VideoSource";

    private final boolean isScreencast;
    private final CopyOnWriteArrayList<VideoTrack> tracks = new CopyOnWriteArrayList<>();
    private volatile boolean capturerRunning;
    private volatile int targetWidth;
    private volatile int targetHeight;
    private volatile int targetFps;

    private final CapturerObserver capturerObserver = new CapturerObserver() {
        @Override
        public void onCapturerStarted(boolean success) {
            capturerRunning = success;
            FinLog.d(TAG, "onCapturerStarted: " + success);
        }

        @Override
        public void onCapturerStopped() {
            capturerRunning = false;
            FinLog.d(TAG, "onCapturerStopped");
        }

        @Override
        public void onFrameCaptured(VideoFrame frame) {
            for (VideoTrack track : tracks) {
                track.deliver(frame);
            }
        }
    };

    VideoSource(boolean isScreencast) {
        this.isScreencast = isScreencast;
    }

    /** Records the wanted output format (the orientation of width/height does not matter). */
    public void adaptOutputFormat(int width, int height, int fps) {
        targetWidth = width;
        targetHeight = height;
        targetFps = fps;
        FinLog.d(TAG, "adaptOutputFormat: " + width + "x" + height + "@" + fps
                + (isScreencast ? " (screencast)" : ""));
    }

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }

    void addTrack(VideoTrack track) {
        tracks.addIfAbsent(track);
    }

    void removeTrack(VideoTrack track) {
        tracks.remove(track);
    }

    int getTargetFps() {
        return targetFps;
    }
}
