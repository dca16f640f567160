/*
 * Stand-in for the media engine (WebRTC-style, native in the product): a GL texture frame buffer.
 * Real as a data holder: size, type, texture id, the transform (android Matrix) and its 4x4 form
 * (getOriginalMatrix returns the live array). Converting to I420 needs GL and is not offered.
 */
package cn.rongcloud.rtc.core;

import android.graphics.Matrix;
import android.os.Handler;

public class TextureBufferImpl implements VideoFrame.TextureBuffer {

    private final int width;
    private final int height;
    private Type type;
    private int id;
    private Matrix transformMatrix;
    private final float[] originalMatrix = new float[16];
    private final Handler toI420Handler;
    private final YuvConverter yuvConverter;
    private final Runnable releaseCallback;

    public TextureBufferImpl(int width, int height, Type type, int id, Matrix transformMatrix,
                             Handler toI420Handler, YuvConverter yuvConverter, Runnable releaseCallback) {
        this.width = width;
        this.height = height;
        this.type = type;
        this.id = id;
        this.toI420Handler = toI420Handler;
        this.yuvConverter = yuvConverter;
        this.releaseCallback = releaseCallback;
        setTransformMatrix(transformMatrix == null ? new Matrix() : transformMatrix);
    }

    @Override
    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    @Override
    public int getTextureId() {
        return id;
    }

    public void setTextureId(int id) {
        this.id = id;
    }

    @Override
    public Matrix getTransformMatrix() {
        return transformMatrix;
    }

    /** Also rewrites the 4x4 array returned by getOriginalMatrix (in place). */
    public void setTransformMatrix(Matrix transformMatrix) {
        this.transformMatrix = transformMatrix;
        RendererCommon.convertMatrixFromAndroidGraphicsMatrix(transformMatrix, originalMatrix);
    }

    /** The live 4x4 column-major form of the transform; callers may change it in place. */
    public float[] getOriginalMatrix() {
        return originalMatrix;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }
}
