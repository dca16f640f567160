/*
 * Claims each incoming message from an RTC_ROOM conversation by passing it to the RTC engine and
 * returning true. All other messages return false.
 */
package cn.rongcloud.rtc;

import cn.rongcloud.rtc.engine.RTCEngineImpl;

import io.rong.imlib.ModuleManager;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

public class RongRTCMessageRouter implements ModuleManager.MessageRouter {
    private static final String TAG = "RongRTCMessageRouter";

    @Override
    public boolean onReceived(Message message, int offset, boolean hasPackage, int reason) {
        if (message.getConversationType().equals(Conversation.ConversationType.RTC_ROOM)) {
            RTCEngineImpl.getInstance().onReceivedMessage(message);
            return true;
        }

        return false;
    }
}
