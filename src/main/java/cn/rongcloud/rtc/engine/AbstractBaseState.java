/*
 * Base for the engine's states. Each state holds the RTCEngineImpl it belongs to and forwards
 * message sending, transitions and callback delivery to it. processMessage is final, so every
 * subclass receives messages through handleMessage. By then the message code has been logged under
 * the state's name and msg.obj has been wrapped in a MsgObjectWraper. isCurrentState and
 * getCurrentState read the engine's current state.
 */
package cn.rongcloud.rtc.engine;

import android.os.Message;

import cn.rongcloud.rtc.api.callback.IRCRTCFailedCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.stateMachine.State;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.webrtc.IWebRTCCore;

public abstract class AbstractBaseState extends State {

  protected RTCEngineImpl mEngine;

  public AbstractBaseState(RTCEngineImpl engine) {
    this.mEngine = engine;
  }

  protected IWebRTCCore getRTCCore() {
    return mEngine.mRTCCore;
  }

  protected void sendMessage(Message msg) {
    mEngine.sendMessage(msg);

  }

  protected final void sendMessage(int what, Object obj) {
    mEngine.sendMessage(what, obj);
  }

  protected final void sendMessage(int what, Object... obj) {
    mEngine.sendMessage(what, obj);
  }

  protected final void sendMessageForMap(int what, String parameters, Object... obj) {
    mEngine.sendMessageForMap(what, parameters, obj);
  }

  protected final void copyAndSendMessage(Message msg) {
    // Android rejects sending a Message that is still in use, so msg is copied into a freshly
    // obtained one rather than sent again.
    Message message = mEngine.obtainMessage();
    message.copyFrom(msg);
    mEngine.sendMessage(message);
  }

  protected boolean isCurrentState() {
    // Identity comparison: true only when this exact instance is the engine's current state.
    return mEngine.getCurrentState() == this;
  }

  protected AbstractBaseState getCurrentState() {
    return mEngine.getCurrentState();
  }


  protected abstract boolean handleMessage(Message msg, MsgObjectWraper objectWraper);

  @Override
  public final boolean processMessage(Message msg) {
    FinLog.d(getName(), "processMessage: " + msg.what);
    return handleMessage(msg, new MsgObjectWraper(msg.obj));
  }

  protected void postEngineThread(final Runnable run) {
    // The runnable is queued on the state machine's handler and runs later, not inside the current
    // handleMessage call.
    mEngine.getHandler().post(new Runnable() {
      @Override
      public void run() {
        run.run();
      }
    });
  }

  public void onFailedCallback(RTCErrorCode error, IRCRTCFailedCallback callback) {
    mEngine.onFailedCallback(error, callback);
  }


  protected void onSuccessCallback(Object data, IRCRTCResultDataCallback callback) {
    mEngine.onSuccessCallback(data, callback);
  }

  protected void onSuccessCallback(IRCRTCResultCallback callback) {
    mEngine.onSuccessCallback(callback);
  }

  protected void postCallback(Runnable callback) {
    mEngine.postCallback(callback);
  }

  protected void transitionTo(AbstractBaseState state) {
    mEngine.transitionTo(state);
  }
}
