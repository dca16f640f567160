// Stand-in for the IM client library: io.rong.imlib.IRongCoreCallback, the result callbacks of IM
// calls. The in-process server calls them inline (before the call returns) or on its own thread,
// never through a Looper.
package io.rong.imlib;

import io.rong.imlib.model.Message;

public interface IRongCoreCallback {

    abstract class OperationCallback {
        public abstract void onSuccess();

        public abstract void onError(IRongCoreEnum.CoreErrorCode coreErrorCode);

        /** Same as onError. */
        public void onFail(IRongCoreEnum.CoreErrorCode coreErrorCode) {
            onError(coreErrorCode);
        }
    }

    abstract class ResultCallback<T> {
        public abstract void onSuccess(T t);

        public abstract void onError(IRongCoreEnum.CoreErrorCode e);
    }

    /**
     * Result of RongCoreClient.sendMessage: the message as sent; on a refused send (not connected,
     * not in the room, no @MessageTag) the message is null.
     */
    interface ISendMessageCallback {
        void onSuccess(Message message);

        void onError(Message message, IRongCoreEnum.CoreErrorCode coreErrorCode);
    }
}
