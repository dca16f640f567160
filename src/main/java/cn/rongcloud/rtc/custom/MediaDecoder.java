/*
 * Turns a media path into a file descriptor range and hands it to the subclass's abstract init,
 * returning false on an empty path or any open failure. A path starting with ASSET_DESCRIPTOR or
 * ASSET_FLUTTER is opened from the app's assets, and any other path is opened as a plain file.
 * Descriptors opened here are closed as soon as that init call returns, so an implementation has
 * to take what it needs from the descriptor during the call. start and stop are left to
 * subclasses.
 */
package cn.rongcloud.rtc.custom;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import cn.rongcloud.rtc.utils.FinLog;

import java.io.File;
import java.io.FileDescriptor;

public abstract class MediaDecoder {
    private static final String TAG = "MediaDecoder";
    private static final String ASSET_DESCRIPTOR = "file:///android_asset/";
    private static final String ASSET_FLUTTER = "flutter_assets/";

    abstract public boolean init(FileDescriptor descriptor, long offset, long size);
    abstract public void start();
    abstract public void stop();

    public boolean init(String path, Context context) {
        if(TextUtils.isEmpty(path)) {
            FinLog.e(TAG, "init: invalid path.");
            return false;
        }
        ParcelFileDescriptor parcelFileDescriptor = null;
        AssetFileDescriptor assetFileDescriptor = null;
        try {
            if (path.startsWith(ASSET_DESCRIPTOR)) {
                String assetPath = path.substring(ASSET_DESCRIPTOR.length());
                assetFileDescriptor = context.getAssets().openFd(assetPath);
                return init(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), assetFileDescriptor.getDeclaredLength());
            } else if (path.startsWith(ASSET_FLUTTER)){
                // Flutter asset paths are already relative to the asset root, so they are opened
                // unchanged.
                assetFileDescriptor = context.getAssets().openFd(path);
                return init(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), assetFileDescriptor.getDeclaredLength());

            } else {
                File mediaFile = new File(path);
                parcelFileDescriptor = ParcelFileDescriptor.open(mediaFile, ParcelFileDescriptor.MODE_READ_ONLY);
                // A plain file is read from offset 0 over its whole length as reported by
                // File.length().
                return init(parcelFileDescriptor.getFileDescriptor(), 0, mediaFile.length());
            }
        } catch (Exception e) {
            FinLog.e(TAG, "init: " + e.toString());
            return false;
        } finally {
            // Close failures are caught here so they cannot replace the value already being
            // returned.
            try {
                if (parcelFileDescriptor != null) {
                    parcelFileDescriptor.close();
                }

                if (assetFileDescriptor != null) {
                    assetFileDescriptor.close();
                }
            } catch (Exception e) {

            }
        }
    }

}
