package cn.rongcloud.rtc.stateMachine;

import android.os.Message;

/**
 * 状态机状态基类
 * <p>
 * enter() and exit() do nothing here; subclasses that override them call through super. A state
 * handles no message unless it overrides processMessage.
 * @hide
 */
public abstract class State implements IState {

    public State() {
    }

    @Override
    public void enter() {
    }

    @Override
    public void exit() {
    }

    @Override
    public boolean processMessage(Message message) {
        // Returning NOT_HANDLED passes the message to the parent state, and finally to the
        // unhandled listener.
        return NOT_HANDLED;
    }

    @Override
    public String getName() {
        // The simple class name; an anonymous subclass gets an empty name.
        return getClass().getSimpleName();
    }
}
