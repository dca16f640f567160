/*
 * Keeps at most one native decryptor per receiver id in each of two maps, one for audio and one
 * for video, and frees them one id at a time, per disposed receiver, or all at once. The create
 * methods return the stored decryptor for an id or build and store a new one, and return null when
 * kind doesn't match. getInstance returns one shared instance, which learns of receiver disposal
 * through onDispose.
 */
package cn.rongcloud.rtc.crypto;

import cn.rongcloud.rtc.core.RtpReceiver;
import cn.rongcloud.rtc.utils.FinLog;

import java.util.HashMap;
import java.util.Map;

public class CustomFrameDecryptorFactory implements RtpReceiver.DisposeObserver {
    private static final String TAG = CustomFrameDecryptorFactory.class.getSimpleName();
    /**
     * Keyed by receiver id; each entry's native decryptor is released before the entry is removed
     * or cleared.
     */
    private Map<String, CustomAudioFrameDecryptor> audioRecvMap  = new HashMap<>();
    private Map<String, CustomVideoFrameDecryptor> videoRecvMap  = new HashMap<>();
    @Override
    public void onDispose(RtpReceiver receiver) {
        FinLog.i(TAG,"custom_crypto dispose frameDecryptor "+receiver.id());
        release(receiver);
    }
    /**
     * Releases the native decryptor, then drops the entry; an unknown id does nothing.
     */
    public void releaseAudioDecryptor(String receiverId) {
        CustomAudioFrameDecryptor decryptor = audioRecvMap.get(receiverId);
        if (decryptor != null) {
            decryptor.release();
            audioRecvMap.remove(receiverId);
        }
    }
    public void releaseVideoDecryptor(String receiverId) {
        CustomVideoFrameDecryptor decryptor = videoRecvMap.get(receiverId);
        if (decryptor != null) {
            decryptor.release();
            videoRecvMap.remove(receiverId);
        }
    }
    public static CustomFrameDecryptorFactory getInstance(){
        return SingleHolder.instance;
    }

    /**
     * The JVM initializes this holder, and so the instance, once on the first getInstance call.
     */
    private static class SingleHolder{
        static CustomFrameDecryptorFactory instance = new CustomFrameDecryptorFactory();
    }

    /**
     * kind must equal "video" exactly, else null comes back and the map is untouched; a repeat
     * call for the same receiverId returns the stored decryptor and ignores the new info.
     */
    public CustomVideoFrameDecryptor createCustomVideoFrameDecryptor(String kind, String receiverId, String info) {
        Map<String, CustomVideoFrameDecryptor> map1 = videoRecvMap;
        if (kind.equals("video")) {
            if (map1.get(receiverId) == null) {
                CustomVideoFrameDecryptor videoFrameDecryptor = CustomVideoFrameDecryptor.create(info);
                map1.put(receiverId,videoFrameDecryptor);
                return videoFrameDecryptor;
            } else {
                return map1.get(receiverId);
            }
        } else {
            return null;
        }
    }

    public CustomAudioFrameDecryptor createCustomAudioFrameDecryptor(String kind, String receiverId, String info) {
        Map<String, CustomAudioFrameDecryptor> map2 = audioRecvMap;
        if (kind.equals("audio")) {
            if (map2.get(receiverId) == null) {
                CustomAudioFrameDecryptor audioFrameDecryptor = CustomAudioFrameDecryptor.create(info);
                map2.put(receiverId, audioFrameDecryptor);
                return audioFrameDecryptor;
            } else {
                return map2.get(receiverId);
            }
        } else {
            return null;
        }
    }


    /**
     * Looks up the disposed receiver's id in both maps, releasing and removing whichever entries
     * exist.
     */
    private void release(RtpReceiver receiver) {
        Map<String, CustomVideoFrameDecryptor> map1 = videoRecvMap;
        Map<String, CustomAudioFrameDecryptor> map2 = audioRecvMap;
        CustomVideoFrameDecryptor videoFrameDecryptor = map1.get(receiver.id());
        if (videoFrameDecryptor != null) {
            FinLog.i(TAG,"custom_crypto dispose release video recv "+receiver.id());
            videoFrameDecryptor.release();
            map1.remove(receiver.id());
        }
        CustomAudioFrameDecryptor audioFrameDecryptor = map2.get(receiver.id());
        if (audioFrameDecryptor != null) {
            FinLog.i(TAG,"custom_crypto dispose release audio recv "+receiver.id());
            audioFrameDecryptor.release();
            map2.remove(receiver.id());
        }
    }

    /**
     * Releases every decryptor while iterating and clears the maps only afterwards, since removing
     * inside the keySet loop would throw ConcurrentModificationException.
     */
    public void release() {
        FinLog.i(TAG,"custom_crypto dispose release all ");

        for (String sid : videoRecvMap.keySet()) {
            videoRecvMap.get(sid).release();
        }

        for (String sid : audioRecvMap.keySet()) {
            audioRecvMap.get(sid).release();
        }

        videoRecvMap.clear();
        audioRecvMap.clear();
    }

}
