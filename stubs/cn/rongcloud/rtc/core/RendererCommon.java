/*
 * Stand-in for the media engine (WebRTC-style, native in the product): renderer helpers.
 * Real: the 4x4 (column-major, GL) to android.graphics.Matrix conversion; RendererEvents callbacks.
 */
package cn.rongcloud.rtc.core;

import android.graphics.Matrix;

public class RendererCommon {

    public interface RendererEvents {
        void onFirstFrameRendered();

        void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation);

        void onCreateEglFailed(Exception e);
    }

    /** Keeps the x/y/w parts of a 4x4 column-major GL matrix in a 3x3 android Matrix. */
    public static Matrix convertMatrixToAndroidGraphicsMatrix(float[] matrix4x4) {
        float[] values = {
            matrix4x4[0 * 4 + 0], matrix4x4[1 * 4 + 0], matrix4x4[3 * 4 + 0],
            matrix4x4[0 * 4 + 1], matrix4x4[1 * 4 + 1], matrix4x4[3 * 4 + 1],
            matrix4x4[0 * 4 + 3], matrix4x4[1 * 4 + 3], matrix4x4[3 * 4 + 3],
        };
        Matrix matrix = new Matrix();
        matrix.setValues(values);
        return matrix;
    }

    /** The inverse of convertMatrixToAndroidGraphicsMatrix, written into the given 16-float array. */
    static void convertMatrixFromAndroidGraphicsMatrix(Matrix matrix, float[] matrix4x4) {
        float[] values = new float[9];
        matrix.getValues(values);
        float[] result = {
            values[0 * 3 + 0], values[1 * 3 + 0], 0, values[2 * 3 + 0],
            values[0 * 3 + 1], values[1 * 3 + 1], 0, values[2 * 3 + 1],
            0, 0, 1, 0,
            values[0 * 3 + 2], values[1 * 3 + 2], 0, values[2 * 3 + 2],
        };
        System.arraycopy(result, 0, matrix4x4, 0, 16);
    }
}
