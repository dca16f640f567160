/*
 * A process-wide singleton, created lazily through the holder-class idiom, that calls
 * solveServerHosts on the IMLibRTCClient instance by reflection. The call only works if a method
 * with that name, taking a String and a ResultCallback, exists at runtime.
 */
package cn.rongcloud.rtc.imsdk;

import io.rong.imlib.IMLibRTCClient;
import io.rong.imlib.RongIMClient;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

public class RongIMClientWrapper {
    private static final String TAG = "RongIMClientWrapper";

    private static class SingleHolder {
        private static final RongIMClientWrapper instance = new RongIMClientWrapper();
    }

    public static RongIMClientWrapper getInstance() {
        return RongIMClientWrapper.SingleHolder.instance;
    }

    public void solveServerHosts(String appKey, RongIMClient.ResultCallback<List<String>> callback) {

        // Any reflection failure, whether the method is absent, inaccessible or throws inside,
        // prints the stack trace and reports RC_OPERATION_BLOCKED to the callback instead of
        // propagating.
        try {
            IMLibRTCClient.getInstance().getClass().getMethod("solveServerHosts", String
                    .class, RongIMClient.ResultCallback.class).invoke(IMLibRTCClient.getInstance(), appKey, callback);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            callback.onError(RongIMClient.ErrorCode.RC_OPERATION_BLOCKED);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            callback.onError(RongIMClient.ErrorCode.RC_OPERATION_BLOCKED);
        } catch (InvocationTargetException e) {
            callback.onError(RongIMClient.ErrorCode.RC_OPERATION_BLOCKED);
            e.printStackTrace();
        }
    }
}
