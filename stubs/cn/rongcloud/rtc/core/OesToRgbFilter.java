/*
 * Stand-in for the media engine (WebRTC-style, native in the product): GL filter drawing an OES
 * texture into an RGB texture. There is no GL here: drawTexture returns the texture it was given.
 */
package cn.rongcloud.rtc.core;

public class OesToRgbFilter {

    private boolean initialized;
    private int width;
    private int height;

    public OesToRgbFilter() {
    }

    public void init() {
        initialized = true;
    }

    public void onSizeChanged(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Returns the id of the texture holding the result; without GL that is the input texture. */
    public int drawTexture(int oesTextureId, float[] texMatrix) {
        return oesTextureId;
    }

    public void destroy() {
        initialized = false;
    }
}
