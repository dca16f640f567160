package cn.rongcloud.rtc.stateMachine;

import android.os.Message;

/**
 * 状态机状态接口
 * @hide
 */
public interface IState {
    /**
     * 表示消息已经被当前状态处理了
     */
    boolean HANDLED = true;

    /**
     * 表示消息一定没有被当前状态处理，无法决策是否被子状态处理
     * 当该状态的子状态处理了消息，则消息被子状态处理并视为HANDLED。
     * 当子状态以及所有祖先状态都没有处理消息，则视为NOT_HANDLED
     */
    boolean NOT_HANDLED = false;

    /**
     * 状态进入回调
     */
    void enter();

    /**
     * 状态退出回调
     */
    void exit();

    /**
     * 状态处理消息
     * @param message 消息
     * @return 决策是否被处理
     */
    boolean processMessage(Message message);

    /**
     * @return 状态的名字
     */
    String getName();

}
