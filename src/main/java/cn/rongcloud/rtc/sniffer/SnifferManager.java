/*
 * Resolves a media server's host name through the IM client, then probes every returned address in
 * parallel with a TCP connect and reports the result through a SnifferListener. snifferServer
 * drives the whole path: resolution, recording each address against the original host in a shared
 * map, then startSniffer. getOriginHost reads that map back, and release empties it.
 */
package cn.rongcloud.rtc.sniffer;

import cn.rongcloud.rtc.utils.FinLog;

import io.rong.imlib.IMLibRTCClient;
import io.rong.imlib.IRongCoreCallback;
import io.rong.imlib.IRongCoreEnum;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class SnifferManager {
    private static final String TAG = "SnifferManager";
    /**
     * Connect timeout for each probe, in milliseconds.
     */
    private static final int SOTCKE_TIME_OUT = 1000;

    private SnifferManager() {
    }

    private static class SingletonHolder {
        private static final SnifferManager instance = new SnifferManager();
    }

    public static SnifferManager getInstance() {
        return SnifferManager.SingletonHolder.instance;
    }

    public void init() {
        FinLog.d(TAG, "init()");
    }

    private static final int SNIFFER_START = 0;


    private SnifferInfo snifferInfo;

    private ArrayList<String> preHosts = new ArrayList<>();


    /**
     * 解析出的域名 -> 原始域名
     */
    private Map<String, String> hostMap = new HashMap<>();

    public void snifferServer(String mediaServer, SnifferListener listener) {
        SnifferInfo snifferInfo = new SnifferInfo(mediaServer);

        // Resolution is asynchronous, and each of its outcomes ends in one call to the caller's
        // listener.
        IMLibRTCClient.getInstance().solveServerHosts(snifferInfo.getServerHost(), new IRongCoreCallback.ResultCallback<List<String>>() {
            @Override
            public void onSuccess(List<String> hosts) {
                FinLog.i(TAG, "Sniffer onSuccess" );
                // Records each resolved address against the original host before probing starts.
                printHosts(snifferInfo.getServerHost(), hosts);
                snifferInfo.setAllHosts(hosts);
                // The wrapper passes both outcomes to the caller's listener unchanged.
                startSniffer(snifferInfo, new SnifferListener() {
                    @Override
                    public void onSuccess(SnifferInfo snifferInfo) {
                        listener.onSuccess(snifferInfo);
                    }

                    @Override
                    public void onFailed() {
                        listener.onFailed();
                    }
                });
            }

            @Override
            public void onError(IRongCoreEnum.CoreErrorCode e) {
                FinLog.i(TAG, "Sniffer onError :: " + e);
                listener.onFailed();
            }
        });

    }

    public void startSniffer(SnifferInfo snifferInfo, SnifferListener listener) {
        // A null or empty host list fails at once, which also covers a resolution that returned
        // nothing.
        if (null == snifferInfo.getAllHosts() || snifferInfo.getAllHosts().isEmpty()) {
            listener.onFailed();
            return;
        }
        // One count per host; each probe thread counts down once in its finally block, whether it
        // connected or not.
        final CountDownLatch countDownLatch = new CountDownLatch(snifferInfo.getAllHosts().size());

        for (String host : snifferInfo.getAllHosts()) {
            // Each host gets its own thread, so the total wait is roughly the slowest single probe
            // rather than the sum of all probes.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Socket socket = null;
                    try {
                        socket = new Socket();
                        long startTime = System.currentTimeMillis();
                        socket.connect(new InetSocketAddress(host, snifferInfo.getPort()), SOTCKE_TIME_OUT);
                        FinLog.i(TAG, "connect success() SnifferInfo: " + snifferInfo);
                        // The cost covers only the connect call, in wall-clock milliseconds.
                        long costTime = System.currentTimeMillis() - startTime;
                        // Only hosts that connected are queued, because a failed connect throws
                        // before reaching this line.
                        snifferInfo.addOrderedHost(host, costTime);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (socket != null) {
                            try {
                                socket.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        boolean isLast;
                        // Counting down and reading the count under one lock means exactly one
                        // thread sees zero, so the listener fires once, on that last probe thread.
                        synchronized (countDownLatch) {
                            countDownLatch.countDown();
                            isLast = countDownLatch.getCount() == 0;
                        }
                        if (isLast) {
                            // Success needs at least one connected host; for example, three hosts
                            // with one reachable still report success.
                            if (snifferInfo.getOrderedHosts().isEmpty()) {
                                listener.onFailed();
                            } else {
                                listener.onSuccess(snifferInfo);
                            }
                        }
                    }

                }
            }).start();
        }

    }

    private void printHosts(String serverHost, List<String> hosts) {
        // On a null or empty list the map keeps its earlier entries.
        if (null == hosts || hosts.isEmpty()) {
            FinLog.i(TAG, "hosts is empty!");
            return;
        }
        // Only the addresses from the latest non-empty resolution stay mapped.
        hostMap.clear();
        StringBuilder sb = new StringBuilder();
        for (String host : hosts) {
            hostMap.put(host, serverHost);
            sb.append(host);
            sb.append(", ");
        }
        // Drops only the final character, so hosts a and b are logged as "a, b,".
        FinLog.i(TAG, sb.substring(0, sb.length() - 1));
    }

    /**
     * Returns null for an address that was not in the latest non-empty resolution.
     */
    public String getOriginHost(String host) {
        return hostMap.get(host);
    }


    public void release() {
        hostMap.clear();
    }
}
