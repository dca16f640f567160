/*
 * Keeps the PK information for each other room linked with the main room, and turns it into the
 * JSON list of other-room sources used when fetching a mixed-stream push address. Entries are
 * keyed by whichever side of a PKInfo is not the main room. getAutoMixJSONInfo reads each room's
 * session id from the shared BaseRoomElemet, so a room appears only once it is stored there as
 * joined.
 */
package cn.rongcloud.rtc.engine.tools.multiroom;

import android.text.TextUtils;

import cn.rongcloud.rtc.proxy.message.messagebeans.PKInfo;
import cn.rongcloud.rtc.utils.FinLog;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Description：其他房间是否自动发布用于混流
 */
public class RoomAttributesElement extends AbstractMultipleRoom {
    public static final String TAG = "RoomAttributesElement";
    private static final String PUSH_OTHERROOM_ROOMID = "roomId";
    private static final String PUSH_OTHERROOM_AUTOMIX = "autoMix";
    private static final String PUSH_OTHERROOM_SESSIONID = "sessionId";
    /**
     * The key is the other room's id and the value is the latest PKInfo stored for it.
     */
    private Map<String, PKInfo> concurrentHashMap;
    private String mMainRoomId = "";
    private BaseRoomElemet mBaseRoomElemet;

    public RoomAttributesElement(BaseRoomElemet baseRoomElemet) {
        mMainRoomId = baseRoomElemet.getMainRoomId();
        concurrentHashMap = new ConcurrentHashMap<>(16);
        mBaseRoomElemet = baseRoomElemet;
    }

    /**
     * The invitee side is checked first: if the invitee room is not the main room it becomes the
     * key, otherwise the inviter room does. Example: with main room A, inviter A and invitee B,
     * the key is B. When both sides equal the main room, the entry is stored under the key's
     * initial default.
     */
    public void put(PKInfo PKInfo) {
        String key = "";
        if(PKInfo == null || TextUtils.isEmpty(PKInfo.getMultiRoomKey()) ){
            FinLog.d(TAG,"putPKInfo->key is empty.");
            return;
        }
        if(!TextUtils.equals(PKInfo.getInviteeRoomId(),mMainRoomId)){
            key = PKInfo.getInviteeRoomId();
        }else if(!TextUtils.equals(PKInfo.getInviterRoomId(),mMainRoomId)){
            key = PKInfo.getInviterRoomId();
        }

        FinLog.d(TAG,"putPKInfo->MultiRoomKey :" + PKInfo.getMultiRoomKey() + " , key :" + key);
        concurrentHashMap.put(key,PKInfo);
    }

    public PKInfo get(String otherRoomId) {
        if(TextUtils.isEmpty(otherRoomId)){
            return null;
        }
        FinLog.d(TAG,"get. otherRoomId : " + otherRoomId);
        return concurrentHashMap.get(otherRoomId);
    }

    public void remove(String roomId){
        if(TextUtils.isEmpty(roomId)){
            return ;
        }
        FinLog.d(TAG, "remove :" + roomId);
        concurrentHashMap.remove(roomId);
    }

    @Override
    public void release() {
        super.release();
        if(concurrentHashMap != null){
            concurrentHashMap.clear();
        }
    }

    /***
     * 获取混流推流地址时发布当前所有其他房间的发布源信息
     * @param otherRoomIgnored 需要忽略的房间 可为null，不忽略任何一个房间时
     * @return 其他房间信息的 JSON 数组字符串，无数据时为空字符串
     */
    public String getAutoMixJSONInfo(String otherRoomIgnored){
        if(concurrentHashMap == null || concurrentHashMap.size() == 0){
            FinLog.e(TAG,"autoMix.Info is empty.");
            return "";
        }
        String autoMixJsonS = "";
        JSONArray autoMixInfo = new JSONArray();
        JSONObject jsonObject;
        try{
            Iterator<PKInfo> iterator = concurrentHashMap.values().iterator();
            PKInfo pkInfo;
            boolean isAutoMix = false;
            String roomId = "";
            while (iterator.hasNext()){
                jsonObject = new JSONObject();
                pkInfo = iterator.next();
                roomId = "";
                // Here the inviter side is checked first, the reverse of put; for a PKInfo with
                // exactly one side equal to the main room, both orders give the same room, and
                // isAutoMix is taken from that same side.
                if(!TextUtils.equals(mMainRoomId,pkInfo.getInviterRoomId())){ //取不是主房间的那一方
                    roomId = pkInfo.getInviterRoomId();
                    isAutoMix = pkInfo.getInviterUserAutoMix();
                }else if(!TextUtils.equals(mMainRoomId,pkInfo.getInviteeRoomId())){
                    roomId = pkInfo.getInviteeRoomId();
                    isAutoMix = pkInfo.getInviteeUserAutoMix();
                }
                // Skips entries with no other room, with no BaseRoomElemet, or matching the
                // ignored room. A null otherRoomIgnored matches nothing here, since roomId is
                // non-empty at this point.
                if(TextUtils.isEmpty(roomId) || mBaseRoomElemet == null || TextUtils.equals(roomId, otherRoomIgnored)){
                    FinLog.e(TAG,"autoMix.room is empty. roomId : " + roomId + " , otherRoomIgnored :" + otherRoomIgnored);
                    continue;
                }
                String sessionId = mBaseRoomElemet.getRoomSessionId(roomId);
                // An empty session id means the room is not among the stored joined rooms, so it
                // is left out of the array.
                if(!TextUtils.isEmpty(sessionId)){
                    jsonObject.putOpt(PUSH_OTHERROOM_ROOMID,roomId);
                    jsonObject.putOpt(PUSH_OTHERROOM_AUTOMIX,isAutoMix);
                    jsonObject.putOpt(PUSH_OTHERROOM_SESSIONID,sessionId);
                }else {
                    FinLog.e(TAG,"autoMix.Need to join other rooms first. roomId ： " + roomId + " , sessionId : " + sessionId + ", otherRoomIgnored :" + otherRoomIgnored);
                    continue;
                }
                autoMixInfo.put(jsonObject);
            }
            // If every entry was skipped this is an empty JSON array, while an exception leaves
            // the empty default. One entry looks like
            // {"roomId":"B","autoMix":true,"sessionId":"s1"}.
            autoMixJsonS = autoMixInfo.toString();
        }catch (Exception e){
            e.printStackTrace();
        }
        FinLog.d(TAG,"autoMixJSON :" +autoMixJsonS);
        return autoMixJsonS;
    }


}
