// Stand-in for the IM client library: io.rong.imlib.IRTCHeartbeatListener, the answer to
// IMLibRTCClient.SendRTCHeartbeat: one call per room id, error 0 when the user is in that room.
package io.rong.imlib;

import android.os.RemoteException;

public interface IRTCHeartbeatListener {

    void OnRTCHeartbeat(int error, String roomId) throws RemoteException;

    abstract class Stub implements IRTCHeartbeatListener {
    }
}
