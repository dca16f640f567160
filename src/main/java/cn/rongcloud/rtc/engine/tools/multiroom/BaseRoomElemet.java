/*
 * Keeps the set of joined RTC rooms for a multi-room session, keyed by room id. The main room is
 * given at construction and other rooms are added later. The map is an insertion-ordered
 * LinkedHashMap, so the main room comes first and other rooms follow in join order, and
 * getRoomByUserId relies on that order. Each put and remove hands the listener a fresh array of
 * all current ids, while otherRoomRelease drops an entry without notifying. Stream, user and
 * session queries walk the stored rooms and skip the main room where they concern other rooms
 * only.
 */
package cn.rongcloud.rtc.engine.tools.multiroom;

import android.text.TextUtils;

import cn.rongcloud.rtc.api.RCRTCBaseRoom;
import cn.rongcloud.rtc.api.RCRTCRemoteUser;
import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.base.RCRTCSubscribeState;
import cn.rongcloud.rtc.center.RCOtherRoomImpl;
import cn.rongcloud.rtc.center.stream.RCInputStreamImpl;
import cn.rongcloud.rtc.engine.tools.IRoomIdChangeListener;
import cn.rongcloud.rtc.utils.FinLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class BaseRoomElemet extends AbstractMultipleRoom{
    public static final String TAG = "BaseRoomElemet";
    //已经加入的所有房间(key:对方的roomId,Value:加入的房间)
    private Map<String, RCRTCBaseRoom> concurrentHashMap;
    /**
     * Set once in the constructor from the main room's own id; every filter for other rooms
     * compares against it.
     */
    private String mMainRoomId = "";
    private IRoomIdChangeListener mListener;

    private BaseRoomElemet(){

    }

    /**
     * The room must be non-null, because its id becomes mMainRoomId and the first key; the
     * listener is not told about this initial main-room entry.
     */
    public BaseRoomElemet(RCRTCBaseRoom room, IRoomIdChangeListener listener) {
        concurrentHashMap = new LinkedHashMap<>();
        mMainRoomId = room.getRoomId();
        FinLog.d(TAG,"MainRoomId : " + mMainRoomId);
        concurrentHashMap.put(mMainRoomId,room);
        mListener = listener;

    }

    /**
     * Ignores an empty id or a null room. Putting an existing id again replaces the room but keeps
     * its original position, since LinkedHashMap keeps insertion order on replace; the listener is
     * notified either way.
     */
    public void put(String roomId, RCRTCBaseRoom baseRoom){
        if(TextUtils.isEmpty(roomId) || baseRoom == null){
            return;
        }
        concurrentHashMap.put(roomId,baseRoom);
        FinLog.d("UUKKJJEEE","put :" + roomId + " thread :" + Thread.currentThread().getName());
        notifyChange();
    }

    /**
     * The listener is notified even when the id was not present; returns the removed room, or
     * null.
     */
    public RCRTCBaseRoom remove(String otherRoomId){
        if(TextUtils.isEmpty(otherRoomId)){
            return null;
        }
        FinLog.d(TAG,"remove :" + otherRoomId);
        RCRTCBaseRoom otherRoom = concurrentHashMap.remove(otherRoomId);
        notifyChange();
        return otherRoom;
    }

    public boolean containsKey(String roomId){
        return concurrentHashMap.containsKey(roomId);
    }

    /**
     * True only for a stored id other than the main one; with main room A and map {A, B}, B gives
     * true, while A and an unknown C give false.
     */
    public boolean hasJoinedOtherRoom(String otherRoomId){
        if(!TextUtils.equals(mMainRoomId,otherRoomId) && containsKey(otherRoomId)){ //加入的房间大于1，并且需要离开的房间存在
            FinLog.d(TAG,"hasJoinedOtherRoom->true->otherRoomId :" + otherRoomId);
            return true;
        }else {
            FinLog.d(TAG,"hasJoinedOtherRoom->false->otherRoomId :" + otherRoomId);
            return false;
        }
    }

    public RCRTCBaseRoom get(String roomId){
        if(TextUtils.isEmpty(roomId)){
            FinLog.e(TAG,"otherRoomRelease.get.RoomId is empty.");
            return null;
        }
        FinLog.d(TAG,"getRoom :" + roomId + " , size :" + concurrentHashMap.size());
        return concurrentHashMap.get(roomId);
    }

    /**
     * Removes the entry without notifying the listener, unlike remove. Only an RCOtherRoomImpl is
     * released; any other entry, including the main room if its id is passed, is still taken out
     * of the map and only logged.
     */
    public void otherRoomRelease(String otherRoomId){
        if(TextUtils.isEmpty(otherRoomId)){
            FinLog.e(TAG,"otherRoomRelease.otherRoomId is empty.");
            return ;
        }
        RCRTCBaseRoom otherRoom = concurrentHashMap.remove(otherRoomId);
        if(otherRoom !=null && otherRoom instanceof RCOtherRoomImpl){
            ((RCOtherRoomImpl)otherRoom).release();
        }else {
            FinLog.e(TAG,"otherRoomRelease.It's not other room.");
        }
    }

    /**
     * 离开所有其他房间
     * @return 其他房间的id
     */
    public List<String> leaveAllOtherRoom(){
        // Only collects the ids of non-main rooms in join order; the map itself is not changed
        // here.
        List<String> otherRoomIds = new ArrayList<>(concurrentHashMap.values().size());
        Iterator<String> iterator = concurrentHashMap.keySet().iterator();
        String roomId;
        while (iterator.hasNext()){
            roomId = iterator.next();
            if(!TextUtils.equals(roomId,mMainRoomId)){
                otherRoomIds.add(roomId);
            }
        }

        FinLog.d(TAG,"leaveAllOtherRoom :" + otherRoomIds.size());

        return otherRoomIds;
    }

    /***
     * 获取其他房间的输入流信息，包含默认订阅的。
     */
    public List<RCRTCInputStream> getOtherRoomInputStreams(){
        // Includes every stream of every remote user in each non-main room, whatever its subscribe
        // state; rooms are filtered by their own getRoomId, not by their map key.
        List<RCRTCInputStream> inputStreams = new ArrayList<>();
        if(concurrentHashMap == null || concurrentHashMap.size() == 0){
            return inputStreams;
        }
        Iterator<RCRTCBaseRoom> roomIterator = concurrentHashMap.values().iterator();
        while (roomIterator.hasNext()){
            RCRTCBaseRoom baseRoom = roomIterator.next();
            if(!TextUtils.equals(baseRoom.getRoomId(),mMainRoomId)){
                Iterator<RCRTCRemoteUser> iterator2 = baseRoom.getRemoteUsers().iterator();
                while (iterator2.hasNext()){
                    RCRTCRemoteUser user = iterator2.next();
                    List<RCRTCInputStream> streams = user.getStreams();
                    inputStreams.addAll(streams);
                }
            }
        }
        return inputStreams;
    }

    /***
     * 获取其他房间的输入流信息，只获取用户手动订阅的流
     */
    public List<RCRTCInputStream> getOtherRoomSubscribedStreams(){
        List<RCRTCInputStream> inputStreams = new ArrayList<>();
        if(concurrentHashMap == null || concurrentHashMap.size() == 0){
            return inputStreams;
        }
        Iterator<RCRTCBaseRoom> roomIterator = concurrentHashMap.values().iterator();
        while (roomIterator.hasNext()){
            RCRTCBaseRoom baseRoom = roomIterator.next();
            if(!TextUtils.equals(baseRoom.getRoomId(),mMainRoomId)){
                Iterator<RCRTCRemoteUser> iterator2 = baseRoom.getRemoteUsers().iterator();
                while (iterator2.hasNext()){
                    RCRTCRemoteUser user = iterator2.next();
                    List<RCRTCInputStream> streams = user.getStreams();
                    Iterator<RCRTCInputStream> streamIterator = streams.iterator();
                    while (streamIterator.hasNext()){
                        RCRTCInputStream stream = streamIterator.next();
                        // Assumes every stream is an RCInputStreamImpl; any other implementation
                        // would throw ClassCastException here.
                        RCInputStreamImpl streamImpl = (RCInputStreamImpl) stream;
                        if(streamImpl.getSubscribeState() == RCRTCSubscribeState.SUBSCRIBED){
                            inputStreams.add(streamImpl);
                        }
                    }

                }
            }
        }
        return inputStreams;
    }

    /***
     * 查找用户所在的房间，先查主房间，再倒序查其他房间
     * @param userId 用户 id
     * @return 用户所在的房间，null表示没找到
     */
    public RCRTCBaseRoom getRoomByUserId(String userId){
        if(TextUtils.isEmpty(mMainRoomId) || TextUtils.isEmpty(userId)){
            FinLog.e(TAG,"getRoomByUserId. userid is empty.");
            return null;
        }
        FinLog.d(TAG,"getRoomByUserId . userId :" + userId);
        RCRTCBaseRoom otherRoom = null;
        // The main room is checked first, through its direct getRemoteUser lookup.
        RCRTCBaseRoom mainRoom = get(mMainRoomId);
        if(mainRoom.getRemoteUser(userId) != null){//主房间
            FinLog.d(TAG,"getRoomByUserId . mainRoom :" + mainRoom.getRoomId() + " , userid :" + userId);
            otherRoom = mainRoom;
        }else{//在子房间
            //倒序查询哪个房间有这个人
            List<Map.Entry<String, RCRTCBaseRoom>> entrys = new ArrayList<>(concurrentHashMap.entrySet());
            ListIterator<Map.Entry<String, RCRTCBaseRoom>> it = entrys.listIterator(concurrentHashMap.size());
            Map.Entry<String, RCRTCBaseRoom> entry;
            while (it.hasPrevious()) {
                entry = it.previous();
                otherRoom = concurrentHashMap.get(entry.getKey());
                String otherRoomId = otherRoom.getRoomId();
                FinLog.d(TAG,"getRoomByUserId . key :" + otherRoomId);
                if(TextUtils.equals(mMainRoomId,otherRoomId)){//过滤主房间
                    continue;
                }
                Iterator<RCRTCRemoteUser> iterator = otherRoom.getRemoteUsers().iterator();
                RCRTCRemoteUser remoteUser;
                while (iterator.hasNext()){
                    remoteUser = iterator.next();
                    if(TextUtils.equals(remoteUser.getUserId(),userId)){
                        FinLog.d(TAG,"getRoomByUserId . otherRoomId :" + otherRoomId + " , mMainRoomId : " + mMainRoomId);
                        return otherRoom;
                    }
                }
            }
            // Reached only when no other room has the user, so null is returned.
            otherRoom = null;
        }
        return otherRoom;
    }


    public String getMainRoomId() {
        return mMainRoomId;
    }

    /**
     * Linear search on each room's getRoomId; returns an empty session id when nothing matches or
     * the map is empty.
     */
    public String getRoomSessionId(String roomid){
        String sessionId = "";
        if(concurrentHashMap != null && concurrentHashMap.size() > 0){
            Iterator<RCRTCBaseRoom> roomIterator = concurrentHashMap.values().iterator();
            while (roomIterator.hasNext()){
                RCRTCBaseRoom baseRoom = roomIterator.next();
                if(TextUtils.equals(baseRoom.getRoomId(),roomid)){
                    sessionId = baseRoom.getSessionId();
                    break;
                }
            }
        }
        FinLog.d(TAG,"getRoomSessionId->roomid :" + roomid + " , SessionId :" + sessionId + " thread :" + Thread.currentThread().getName());
        return sessionId;
    }

    /**
     * Sends a snapshot array of all current ids in insertion order, with the main room included
     * while it is stored.
     */
    private void notifyChange(){
        if(mListener != null){
            mListener.onNotify(concurrentHashMap.keySet().toArray(new String[concurrentHashMap.keySet().size()]));
        }
    }

    /**
     * Scans only the main room's remote users; returns false when the main room is absent or has
     * no remote users.
     */
    public boolean isMainRoomUser(String inviteeUserId) {
        RCRTCBaseRoom mainBaseRoom = concurrentHashMap.get(mMainRoomId);
        if(mainBaseRoom != null && mainBaseRoom.getRemoteUsers().size() > 0){
            Iterator<RCRTCRemoteUser> iterator = mainBaseRoom.getRemoteUsers().iterator();
            RCRTCRemoteUser remoteUser;
            while (iterator.hasNext()){
                remoteUser = iterator.next();
                if(TextUtils.equals(remoteUser.getUserId(),inviteeUserId)){
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void release() {
        super.release();
        if(concurrentHashMap != null){
            concurrentHashMap.clear();
        }
        if(mListener != null){
            mListener = null;
        }
    }
}
