/*
 * Stand-in for the media engine (WebRTC-style, native in the product): a video track.
 * Real: its sinks and its source; frames captured into the source reach every sink of the track
 * while the track is enabled. It also counts the frames it carried (read by getStats).
 */
package cn.rongcloud.rtc.core;

import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {

    private final CopyOnWriteArrayList<VideoSink> sinks = new CopyOnWriteArrayList<>();
    private volatile VideoSource videoSource;

    // Frame counters for the stats reports.
    private long frames;
    private long bytes;
    private int lastWidth;
    private int lastHeight;
    private long windowStartNs;
    private int windowFrames;
    private int frameRate;

    VideoTrack(String id, VideoSource source) {
        super(id, VIDEO_TRACK_KIND);
        setVideoSource(source);
    }

    public void addSink(VideoSink sink) {
        if (sink == null) {
            throw new IllegalArgumentException("The VideoSink is not allowed to be null");
        }
        checkNotDisposed();
        sinks.addIfAbsent(sink);
    }

    public void removeSink(VideoSink sink) {
        checkNotDisposed();
        sinks.remove(sink);
    }

    public void setVideoSource(VideoSource source) {
        VideoSource old = this.videoSource;
        if (old == source) {
            return;
        }
        if (old != null) {
            old.removeTrack(this);
        }
        this.videoSource = source;
        if (source != null) {
            source.addTrack(this);
        }
    }

    public VideoSource getVideoSource() {
        return videoSource;
    }

    @Override
    public void dispose() {
        if (isDisposed()) {
            return;
        }
        VideoSource source = videoSource;
        if (source != null) {
            source.removeTrack(this);
        }
        sinks.clear();
        super.dispose();
    }

    /** Hands a frame to every sink; called by the source (local) for each captured frame. */
    void deliver(VideoFrame frame) {
        if (isDisposed() || !enabled() || frame == null) {
            return;
        }
        count(frame);
        for (VideoSink sink : sinks) {
            sink.onFrame(frame);
        }
    }

    private synchronized void count(VideoFrame frame) {
        VideoFrame.Buffer buffer = frame.getBuffer();
        int width = buffer == null ? 0 : buffer.getWidth();
        int height = buffer == null ? 0 : buffer.getHeight();
        frames++;
        bytes += (long) width * height * 3 / 2;
        lastWidth = width;
        lastHeight = height;
        long now = System.nanoTime();
        if (windowStartNs == 0) {
            windowStartNs = now;
        }
        windowFrames++;
        if (now - windowStartNs >= 1000000000L) {
            frameRate = (int) (windowFrames * 1000000000L / (now - windowStartNs));
            windowStartNs = now;
            windowFrames = 0;
        }
    }

    /** {frames, raw bytes, last width, last height, frames per second over the last second}. */
    synchronized long[] counters() {
        return new long[] {frames, bytes, lastWidth, lastHeight, frameRate};
    }
}
