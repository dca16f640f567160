/*
 * Tracks the inviter's pending invitations as one TimerTask per invitee user id, all scheduled on
 * a single java.util.Timer that is created on first use. startTimer1 stores and schedules a task
 * unless the invitee already has one. cancelTimer1 removes and cancels that task and hands back
 * its InviteInfo. release cancels every task and then the Timer itself.
 */
package cn.rongcloud.rtc.engine.tools.multiroom;

import cn.rongcloud.rtc.proxy.message.messagebeans.InviteInfo;
import cn.rongcloud.rtc.utils.FinLog;

import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Description：邀请方存放超时数据类
 */
public class InviteTimerElement extends AbstractMultipleRoom {
    public static final String TAG = "InviteTimerElement";
    private static final int FIVE_SECONDS = 5; //计时器在超时时间之外额外延长的秒数
    private static final int ONE_THOUSAND = 1000;//秒转换毫秒的比率
    /**
     * Created on the first startTimer1 call and set back to null by release, because a cancelled
     * Timer cannot schedule new tasks.
     */
    private Timer mTimer;
    private Map<String,InviteTimerTask> concurrentHashMap;

    public InviteTimerElement() {
        concurrentHashMap = new ConcurrentHashMap<>(16);
    }

    /***
     * 关闭计时器
     * @param inviteeUserId 被邀请者的用户 id
     * @return 被取消的计时任务对应的邀请数据，null表示未找到数据
     */
    public InviteInfo cancelTimer1(String inviteeUserId) {
        // Stays null when the map is empty or has no task for this invitee, which is also the case
        // on a second cancel for the same invitee.
        InviteInfo inviteInfo = null;
        if(concurrentHashMap != null && concurrentHashMap.size() > 0){
            InviteTimerTask timerTask = concurrentHashMap.remove(inviteeUserId);
            if(timerTask != null){
                inviteInfo = timerTask.getInviteInfo();
                FinLog.d(TAG,"cancelTimerTask->userId : " + inviteeUserId + " , InviteSessionId : " + (inviteInfo != null ? inviteInfo.getInviteSessionId() : null));
                // TimerTask.cancel stops a pending run; the task was already removed from the map
                // above.
                timerTask.cancel();
            }
        }
        if(inviteInfo == null){
            FinLog.d(TAG,"cancelTimerTask->repeat->userId : " + inviteeUserId);
        }
        return inviteInfo;
    }


    /**
     * Returns true without scheduling when the invitee already has a pending task, and false after
     * a new task is stored and scheduled; inviteInfo must be non-null.
     */
    public boolean startTimer1(InviteInfo inviteInfo){
        if(mTimer == null){
            mTimer = new Timer();
        }
        if(concurrentHashMap.containsKey(inviteInfo.getInviteeUserId())){
            FinLog.e(TAG,"startTimer->containsKey->InviteeUserId : " + inviteInfo.getInviteeUserId() + " , InviteSessionId : " + inviteInfo.getInviteSessionId());
            return true;
        }
        InviteTimerTask timerTask = new InviteTimerTask(inviteInfo);
        concurrentHashMap.put(inviteInfo.getInviteeUserId(),timerTask);
        FinLog.d(TAG,"startTimer->inviterRoomId :" +inviteInfo.getInviterRoomId() + " , inviterUserId :" + inviteInfo.getInviterUserId()
                + " , inviteeRoomId : " + inviteInfo.getInviteeRoomId() + " , inviteeUserId : " + inviteInfo.getInviteeUserId()
                + " , timeout : " + inviteInfo.getInviteeTimeoutTime()
                + " , InviteSessionId : " + inviteInfo.getInviteSessionId());
        // The delay in ms is (timeout + 5) * 1000, so a timeout of 30 gives 35000 ms.
        mTimer.schedule(timerTask,(inviteInfo.getInviteeTimeoutTime() + FIVE_SECONDS) * ONE_THOUSAND);
        return false;
    }

    @Override
    public void release() {
        super.release();
        // Tasks are cancelled one by one before the map is cleared; the Timer is then cancelled,
        // which also discards any tasks still queued on it.
        if(concurrentHashMap != null && concurrentHashMap.size() > 0){
            Iterator<InviteTimerTask> iterator = concurrentHashMap.values().iterator();
            while (iterator.hasNext()){
                InviteTimerTask timerTask = iterator.next();
                if(timerTask != null){
                    timerTask.cancel();
                }
            }
            concurrentHashMap.clear();
        }
        // mTimer is null here only when startTimer1 never created the Timer.
        if(mTimer != null){
            mTimer.cancel();
            mTimer = null;
        }
    }

    public class InviteTimerTask extends TimerTask{
        private InviteInfo mInviteInfo = null;

        public InviteTimerTask(InviteInfo inviteInfo){
            mInviteInfo = inviteInfo;
        }

        public InviteInfo getInviteInfo(){
          return mInviteInfo;
        }

        @Override
        public void run() {

        }
    }
}
