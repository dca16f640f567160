package cn.rongcloud.rtc.api.callback;

import cn.rongcloud.rtc.core.VideoFrame;

/**
 * Callbacks are driven by the SDK: onInit first, then onStart and onStop, and onDispose last.
 */
public interface IRCRTCVideoSource {

  /**
   * The consumer given here is where frames are written once the stream has started.
   */
  void onInit(IRCVideoConsumer consumer);

  /**
   * 视频流开始的时候会调用onStart函数。
   * 开发者需要在这个函数用来打开摄像头 ,必要的时候做耗时操作
   */
  void onStart();

  /**
   * 视频流结束的时候会调用onStop函数。开发者需要在这个函数用来关闭摄像头、停止子线程
   */
  void onStop();

  /**
   * 当SDK的视频流需要完全退出的时候，调用onDispose函数。在这个函数中，主要用来释放相关引用、释放资源等操作。
   */
  void onDispose();

  /**
   * Three ways to feed frames: raw YUV bytes, a GL texture with its transform, or a ready
   * VideoFrame.
   */
  interface IRCVideoConsumer {
    /**
     *
     * @param data
     * @param width
     * @param height
     * @param rotation
     */
    void writeYuvData(byte[] data, int width, int height, int rotation);

    /**
     *
     * @param textureId
     * @param width
     * @param height
     * @param transform 只在 API level >= 18 使用
     * @param rotation
     * @param ntpTs
     */
    void writeTexture(
        int textureId, int width, int height, float[] transform, int rotation, long ntpTs);

    /**
     *
     * @param frame
     */
    void writeFrame(VideoFrame frame);
  }
}
