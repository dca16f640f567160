package cn.rongcloud.rtc.stateMachine;

import android.os.Message;

/**
 * 状态机未处理消息监听
 * <p>
 * Told about a message that the current state and all of its parent states left NOT_HANDLED. It
 * is called on the state machine's thread, while the message is still valid.
 * @hide
 */
public interface IUnhandledMessageListener {

    /**
     * @param msg 没有任何状态处理的消息
     */
    void unhandledMessage(Message msg);
}
