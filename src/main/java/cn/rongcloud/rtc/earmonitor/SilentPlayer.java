/*
 * Keeps an AudioTrack fed with silence on a background thread between play and stop. play starts
 * at most one thread per instance. stop asks that thread to finish and drops the reference, so a
 * later play creates a fresh thread and track.
 */
package cn.rongcloud.rtc.earmonitor;

import android.media.AudioTrack;

import cn.rongcloud.rtc.utils.AudioUtil;
import cn.rongcloud.rtc.utils.FinLog;

/**
 * 播放静音的音频数据
 */
class SilentPlayer {

  private PlayThread playThread;

  public SilentPlayer() {

  }

  public synchronized void play() {
    if (playThread == null) {
      playThread = new PlayThread();
      playThread.start();
    }
  }

  public synchronized void stop() {
    if (playThread != null) {
      playThread.stopThread();
      playThread = null;
    }
  }

  private static class PlayThread extends Thread {

    private static final String TAG = "SilentPlayer";
    private volatile boolean keepAlive = true;

    @Override
    public void run() {
      int channel = 2;
      // Java allocates the array zero-filled and nothing writes to it, so every write is silence.
      // Its size is 48 * 10 * 2 = 960 bytes.
      byte[] bytes = new byte[48 * 10 * channel];

      final int SendFrequency = 48000;
      final int SendChannelNumber = channel;
      final int SendQuantizationBit = 2;
      int sampleRateInHertz = SendFrequency;
      int encoding = SendQuantizationBit;
      int channelNumber = SendChannelNumber;

      AudioTrack audioTrack = AudioUtil.createAudioTrack(sampleRateInHertz, channelNumber,
          encoding, 3);
      if (audioTrack == null) {
        FinLog.e(TAG, "SilentPlayer: failed to create audio track.");
        return;
      }
      audioTrack.play();

      // keepAlive is volatile, so a stopThread call from another thread is seen here. The loop
      // checks it once per write, then pauses and releases the track on this thread.
      while (keepAlive && !isInterrupted()) {
        audioTrack.write(bytes, 0, bytes.length);
      }
      audioTrack.pause();
      audioTrack.release();
    }

    void stopThread() {
      this.keepAlive = false;
    }


  }
}
