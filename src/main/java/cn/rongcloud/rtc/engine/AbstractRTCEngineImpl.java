/*
 * Wraps a private StateMachine named "RCRTCEngine" and exposes it to the engine and its
 * AbstractBaseState states. Each send and transition first reports the event code or state names
 * through ReportUtil, together with the current state, and then delegates. Messages that no state
 * handles come back to unhandledMessage, which reports them with the ILLEGALSTATE code.
 */
package cn.rongcloud.rtc.engine;

import android.os.Handler;
import android.os.Message;

import cn.rongcloud.rtc.api.RCRTCEngine;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.stateMachine.IUnhandledMessageListener;
import cn.rongcloud.rtc.stateMachine.StateMachine;
import cn.rongcloud.rtc.utils.ReportUtil;

/**
 * 提供状态机的功能
 */
public abstract class AbstractRTCEngineImpl extends RCRTCEngine implements IUnhandledMessageListener {
  private static final String TAG = "AbstractRTCEngineImpl";

  private StateMachine mStateMachine;

  protected AbstractRTCEngineImpl() {
    mStateMachine = new StateMachine("RCRTCEngine");
    mStateMachine.setUnhandledMessageListener(this);
  }


  protected void transitionTo(AbstractBaseState state) {
    // The current state's name is read before transitioning, so the machine must already have a
    // current state.
    ReportUtil.libStatus(ReportUtil.TAG.TRANSITIONTOSTATE, "currentState|destState", getCurrentState().getName(), state.getName());
    mStateMachine.transitionTo(state);
  }


  protected AbstractBaseState getCurrentState() {
    // mStateMachine is private, and addState and setInitialState accept only AbstractBaseState, so
    // every state it can hold survives this cast.
    return (AbstractBaseState) mStateMachine.getCurrentState();
  }

  protected final void setInitialState(AbstractBaseState initialState) {
    mStateMachine.setInitialState(initialState);
  }

  protected final void addState(AbstractBaseState state) {
    mStateMachine.addState(state);
  }

  protected final void addState(AbstractBaseState state, AbstractBaseState parent) {
    mStateMachine.addState(state, parent);
  }

  public final void sendMessage(Message msg) {
    // Each send overload logs first and then forwards. The logged state is the one current at send
    // time, not necessarily the one that handles the message.
    ReportUtil.libStatus(ReportUtil.TAG.SENDEVENTMESSAGE, "event|currentState", msg.what, getCurrentState().getName());
    mStateMachine.sendMessage(msg);
  }

  public final void sendMessage(int what, Object obj) {
    ReportUtil.libStatus(ReportUtil.TAG.SENDEVENTMESSAGE, "event|currentState", what, getCurrentState().getName());
    mStateMachine.sendMessage(what, obj);
  }

  public final void sendMessage(int what, Object... obj) {
    ReportUtil.libStatus(ReportUtil.TAG.SENDEVENTMESSAGE, "event|currentState", what, getCurrentState().getName());
    mStateMachine.sendMessage(what, obj);
  }

  public final void sendMessageForMap(int what, String parameters, Object... obj) {
    ReportUtil.libStatus(ReportUtil.TAG.SENDEVENTMESSAGE, "event|currentState", what, getCurrentState().getName());
    mStateMachine.sendMessage(what, parameters, obj);
  }

  protected final void deferMessage(Message msg) {
    mStateMachine.deferMessage(msg);
  }

  protected final Message obtainMessage() {
    return mStateMachine.obtainMessage();
  }

  public final Handler getHandler() {
    return mStateMachine.getHandler();
  }

  protected final void start() {
    mStateMachine.start();
  }

  @Override
  public void unhandledMessage(Message msg) {
    ReportUtil.report("L-", ReportUtil.TAG.UNHANDLEDMESSAGE, "-E", 2,
            "code|event|currentState", RTCErrorCode.ILLEGALSTATE.getValue(), msg.what, getCurrentState().getName());
  }

  /***
   * 清除请求堆积在队列中的请求
   */
  public void clearDeferredMessage() {
    // Only delegates; which messages are waiting depends on earlier deferMessage calls on the same
    // machine.
    mStateMachine.clearDeferredMessage();
  }
}
