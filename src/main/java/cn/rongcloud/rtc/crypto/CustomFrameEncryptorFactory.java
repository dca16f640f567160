/*
 * Keeps at most one native encryptor per sender id in separate audio and video maps and frees them
 * per sender or all at once. The create methods reuse the stored encryptor for an id or build and
 * store a new one, returning null when kind doesn't match. onDispose, called as an
 * RtpSender.DisposeObserver, and the public release(RtpSender) both free whatever the sender's id
 * maps to.
 */
package cn.rongcloud.rtc.crypto;

import cn.rongcloud.rtc.core.RtpSender;
import cn.rongcloud.rtc.utils.FinLog;

import java.util.HashMap;
import java.util.Map;

public class CustomFrameEncryptorFactory implements RtpSender.DisposeObserver {
    private static final String TAG = CustomFrameEncryptorFactory.class.getSimpleName();

    /**
     * Keyed by sender id; an entry's native encryptor is released before the entry is removed or
     * cleared.
     */
    private Map<String, CustomAudioFrameEncryptor> audioSendMap = new HashMap<>();
    private Map<String, CustomVideoFrameEncryptor> videoSendMap = new HashMap<>();
    @Override
    public void onDispose(RtpSender sender) {
        FinLog.i(TAG,"custom_crypto dispose frameEncryptor "+sender.id());
        release(sender);
    }

    public static CustomFrameEncryptorFactory getInstance(){
        return SingleHolder.instance;
    }

    /**
     * The JVM initializes this holder, and so the instance, once on the first getInstance call.
     */
    private static class SingleHolder{
        static CustomFrameEncryptorFactory instance = new CustomFrameEncryptorFactory();
    }

    public CustomVideoFrameEncryptor createCustomVideoFrameEncryptor(String kind, String senderId, String info) {
        Map<String, CustomVideoFrameEncryptor> map1 = videoSendMap;
        if (kind.equals("video")) {
            if (map1.get(senderId) == null) {
                CustomVideoFrameEncryptor videoFrameEncryptor = CustomVideoFrameEncryptor.create(info);
                map1.put(senderId,videoFrameEncryptor);
                return videoFrameEncryptor;
            } else {
                return map1.get(senderId);
            }
        } else {
            return null;
        }
    }

    /**
     * kind must equal "audio" exactly, else null comes back; e.g. a second call for sender "s1"
     * returns the first encryptor and ignores the new info.
     */
    public CustomAudioFrameEncryptor createCustomAudioFrameEncryptor(String kind, String senderId, String info) {
        Map<String, CustomAudioFrameEncryptor> map2 = audioSendMap;
        if (kind.equals("audio")) {
            if (map2.get(senderId) == null) {
                CustomAudioFrameEncryptor audioFrameEncryptor = CustomAudioFrameEncryptor.create(info);
                map2.put(senderId, audioFrameEncryptor);
                return audioFrameEncryptor;
            } else {
                return map2.get(senderId);
            }
        } else {
            return null;
        }
    }

    /**
     * Checks both maps because a sender id may hold an audio entry, a video entry, or neither.
     */
    public void release(RtpSender sender) {
        Map<String, CustomVideoFrameEncryptor> map1 = videoSendMap;
        Map<String, CustomAudioFrameEncryptor> map2 = audioSendMap;
        CustomVideoFrameEncryptor videoFrameEncryptor = map1.get(sender.id());
        if (videoFrameEncryptor != null) {
            FinLog.i(TAG,"custom_crypto dispose release video send "+sender.id());
            videoFrameEncryptor.release();
            map1.remove(sender.id());
        }
        CustomAudioFrameEncryptor audioFrameEncryptor = map2.get(sender.id());
        if (audioFrameEncryptor != null) {
            FinLog.i(TAG,"custom_crypto dispose release audio send "+sender.id());
            audioFrameEncryptor.release();
            map2.remove(sender.id());
        }
    }

    /**
     * Releases during iteration and clears afterwards, since removing inside the keySet loop would
     * throw ConcurrentModificationException.
     */
    public void release() {
        FinLog.i(TAG,"custom_crypto dispose release all ");
        for (String sid : videoSendMap.keySet()) {
            videoSendMap.get(sid).release();
        }

        for (String sid : audioSendMap.keySet()) {
            audioSendMap.get(sid).release();
        }

        videoSendMap.clear();
        audioSendMap.clear();
    }
}
