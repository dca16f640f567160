// Stand-in for the IM client library: io.rong.imlib.ModuleManager, the registry of message routers.
// Every message the in-process server delivers to this process's user goes to each router with
// onReceived(message, 0, false, 0).
package io.rong.imlib;

import io.rong.imlib.model.Message;
import io.rong.imlib.stub.ImServer;

public class ModuleManager {

    private ModuleManager() {
    }

    public interface MessageRouter {
        boolean onReceived(Message message, int offset, boolean hasPackage, int reason);
    }

    public static void addMessageRouter(MessageRouter router) {
        ImServer.getInstance().addRouter(router);
    }

    public static void removeMessageRouter(MessageRouter router) {
        ImServer.getInstance().removeRouter(router);
    }
}
