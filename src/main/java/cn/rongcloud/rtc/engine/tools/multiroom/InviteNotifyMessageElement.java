/*
 * Holds the latest invitation message received from each inviter, keyed by inviter user id in a
 * ConcurrentHashMap; a newer message from the same inviter replaces the older one.
 */
package cn.rongcloud.rtc.engine.tools.multiroom;

import android.text.TextUtils;

import cn.rongcloud.rtc.proxy.message.InviteMessage;
import cn.rongcloud.rtc.utils.FinLog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Description：被邀请者收到的邀请消息
 */
public class InviteNotifyMessageElement extends AbstractMultipleRoom {
    public static final String TAG = "InviteNotifyMessageElement";
    private Map<String,InviteMessage> concurrentHashMap;

    public InviteNotifyMessageElement(){
        concurrentHashMap = new ConcurrentHashMap<>(16);
    }

    /**
     * Only the message is checked; a null inviterUserId makes ConcurrentHashMap throw
     * NullPointerException.
     */
    public void put(String inviterUserId,InviteMessage inviteMessage){
        if(inviteMessage == null){
            FinLog.e(TAG,"InviteNotifyMessageElement. InviteMessage is empty.");
            return;
        }
        FinLog.d(TAG,"InviteNotifyMessageElement.put inviterUserId : " + inviterUserId);
        concurrentHashMap.put(inviterUserId,inviteMessage);
    }

    /**
     * Removes unconditionally, whatever session the stored message belongs to; returns it, or
     * null.
     */
    public InviteMessage remove(String inviterUserId){
        FinLog.d(TAG,"InviteNotifyMessageElement.remove inviterUserId : " + inviterUserId);
        return concurrentHashMap.remove(inviterUserId);
    }

    /**
     * Removes only when the stored message has a non-empty session id equal to the given one.
     * Example: if S2 is stored, a call with S1 leaves the entry in place, while a call with S2
     * removes it.
     */
    public void remove(String inviterUserId,String inviteSessionId){
        InviteMessage message = concurrentHashMap.get(inviterUserId);
        if(message != null){
            if(!TextUtils.isEmpty(message.getInviteSessionId())){
                if(TextUtils.equals(message.getInviteSessionId(),inviteSessionId)){
                    FinLog.d(TAG,"InviteNotifyMessageElement.remove inviterUserId : " + inviterUserId +" , inviteSessionId :" + inviteSessionId);
                    concurrentHashMap.remove(inviterUserId);
                }
            }
        }
    }

    public InviteMessage get(String inviterUserId){
        return concurrentHashMap.get(inviterUserId);
    }

    @Override
    public void release() {
        super.release();
        if(concurrentHashMap != null){
            concurrentHashMap.clear();
        }
    }

}
