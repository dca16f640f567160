package cn.rongcloud.rtc.base;

/**
 * Holds one captured frame either as a texture (textureId plus textureType) or as a byte buffer in
 * data; getCaptureType tells them apart only by whether data is null.
 */
public class RCRTCVideoFrame {
    private float[] transformMatrix;
    private int width;
    private int height;
    private int rotation;
    /**
     * -1 marks "no texture", so a frame built from a byte buffer reports -1 from getTextureId.
     */
    private int textureId = -1;
    private long timestamp;
    private byte[] data = null;
    private Type textureType;

    public RCRTCVideoFrame() {
    }

    /**
     * Texture constructor: data stays null, so the frame reports CaptureType.TEXTURE.
     * transformMatrix is not set here and stays null until setTransformMatrix is called.
     */
    public RCRTCVideoFrame(int width, int height, int rotation, long timestamp, int textureId, Type textureType) {
        this.textureId = textureId;
        this.textureType = textureType;
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.timestamp = timestamp;
    }

    /**
     * Buffer constructor: textureId stays -1 and textureType stays null. The array is stored as
     * given, not copied, so later writes by the caller show through getData.
     */
    public RCRTCVideoFrame(int width, int height, int rotation, long timestamp, byte[] data) {
        this.width = width;
        this.height = height;
        this.data = data;
        this.rotation = rotation;
        this.timestamp = timestamp;
    }

    /**
     * @param textureId
     * @exclude
     */
    public void setTextureId(int textureId) {
        this.textureId = textureId;
    }

    /**
     * @param width
     * @exclude
     */
    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * @param height
     * @exclude
     */
    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * @param data
     * @exclude
     */
    public void setData(byte[] data) {
        this.data = data;
    }

    /**
     * @param rotation
     * @exclude
     */
    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    /**
     * @param timestamp
     * @exclude
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * @param textureType
     * @exclude
     */
    public void setTextureType(Type textureType) {
        this.textureType = textureType;
    }

    /**
     * @return texture transform matrix
     */
    public float[] getTransformMatrix() {
        return transformMatrix;
    }

    /**
     * @param transformMatrix texture transform matrix
     * @exclude
     */
    public void setTransformMatrix(float[] transformMatrix) {
        this.transformMatrix = transformMatrix;
    }

    /**
     * @return Get the texture ID, default is -1
     * Use {@link #getTextureId()} instead
     */
    @Deprecated
    public int getOesTextureId() {
        return getTextureId();
    }

    /**
     * @return Get the texture ID, default is -1
     */
    public int getTextureId() {
        return textureId;
    }

    /**
     * @return The video frame width
     */
    public int getWidth() {
        return width;
    }

    /**
     * @return The video frame height
     */
    public int getHeight() {
        return height;
    }

    /**
     * @return YUV buffer
     */
    public byte[] getData() {
        return data;
    }

    /**
     * Video capture type
     *
     * @return NV21 when a YUV buffer is set, otherwise TEXTURE
     */
    public CaptureType getCaptureType() {
        // Only the null check matters. An empty array still counts as NV21, and a frame whose data
        // is set back to null turns into TEXTURE even when no texture ID was set.
        return data == null ? CaptureType.TEXTURE : CaptureType.NV21;
    }

    /**
     * @return time stamp
     */
    public long getTimestamp() {
        return timestamp;
    }

    public int getRotation() {
        return rotation;
    }

    public Type getTextureType() {
        return textureType;
    }

    /**
     * Texture video frame capture type, including texture capture, YUV capture
     */
    public enum CaptureType {
        /**
         * By camera texture capture
         */
        TEXTURE,
        /**
         * By camera NV21 capture
         */
        NV21,
    }

    /**
     * Texture type
     */
    public enum Type {
        /**
         * OES texture
         */
        OES,
        /**
         * RGB texture
         */
        RGB
    }
}
