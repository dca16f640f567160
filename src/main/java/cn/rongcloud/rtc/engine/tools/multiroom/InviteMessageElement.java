/*
 * Stores, per invitee user id, the invite session id and the time the invite was sent, in a
 * ConcurrentHashMap that allows concurrent access.
 */
package cn.rongcloud.rtc.engine.tools.multiroom;

import android.text.TextUtils;

import cn.rongcloud.rtc.utils.FinLog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Description：被邀请者就收到邀请超时数据类
 */
public class InviteMessageElement extends AbstractMultipleRoom {
    public static final String TAG = "InviteMessageElement";
    private final Map<String,InviteTimeoutStatistics> concurrentHashMap;

    public InviteMessageElement(){
        concurrentHashMap = new ConcurrentHashMap<>(16);
    }

    /**
     * Skips an empty id or null statistics, which ConcurrentHashMap would otherwise reject; a
     * second put for the same invitee replaces the earlier entry.
     */
    public void put(String inviteeUserId,InviteTimeoutStatistics timeoutStatistics){
        if(TextUtils.isEmpty(inviteeUserId) || timeoutStatistics == null){
            return;
        }
        FinLog.d(TAG,"put.inviteeUserid : " + inviteeUserId);
        concurrentHashMap.put(inviteeUserId,timeoutStatistics);
    }

    /**
     * There is no null check here, and ConcurrentHashMap throws NullPointerException for a null
     * key, so callers must pass a non-null id; returns null when the id is absent.
     */
    public InviteTimeoutStatistics get(String inviteeUserId){
        FinLog.d(TAG,"get.inviteeUserid : " + inviteeUserId);
        return concurrentHashMap.get(inviteeUserId);
    }

    public InviteTimeoutStatistics remove(String inviteeUserId){
        FinLog.d(TAG,"remove.inviteeUserid : " + inviteeUserId);
        return concurrentHashMap.remove(inviteeUserId);
    }

    @Override
    public void release() {
        super.release();
        if(concurrentHashMap != null){
            concurrentHashMap.clear();
        }
    }

    /**
     * Immutable pair of invite session id and start time; the time's unit is whatever the caller
     * passes.
     */
    public static class InviteTimeoutStatistics{
        private String inviteSessionId = "";
        private long startInviteTime = 0;

        public InviteTimeoutStatistics(String ingoteSessionId,long startSendInviteTime){
            this.inviteSessionId = ingoteSessionId;
            this.startInviteTime = startSendInviteTime;
        }

        public String getInviteSessionId() {
            return inviteSessionId;
        }

        public long getStartInviteTime() {
            return startInviteTime;
        }
    }
}
