// Stand-in for the IM client library: io.rong.imlib.IMLibExtensionModule, the plug-in interface the
// host drives (see io.rong.imlib.stub.ImServer for the host side).
package io.rong.imlib;

import android.content.Context;

import io.rong.imlib.model.HardwareResource;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

import java.util.List;

public interface IMLibExtensionModule {

    void onCreate(Context context, String appKey);

    void onDestroy();

    void onLogin(String token, String appKey);

    void onLogout();

    List<Class<? extends MessageContent>> getMessageContentList();

    List<Class<? extends MessageContent>> getCmdMessageContentList();

    boolean onReceiveMessage(Message message, int offset, boolean hasPackage, int reason);

    void onConnectStatusChanged(IRongCoreListener.ConnectionStatusListener.ConnectionStatus status);

    void onDisconnect();

    void onServiceConnected(Context context, IHandler handler,
            IRongCoreListener.OnReceiveMessageListener listener);

    boolean onRequestHardwareResource(HardwareResource.ResourceType resourceType);
}
